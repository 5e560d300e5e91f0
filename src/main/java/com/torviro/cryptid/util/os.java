/*
 * Operating systems UtilSettings can detect when picking default paths.
 */
package com.torviro.cryptid.util;

enum os {
    MACOS,
    WINDOWS,
    LINUX
}
