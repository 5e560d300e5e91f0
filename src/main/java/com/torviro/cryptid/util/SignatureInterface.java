/*
 * Common view of inline and detached verification results, read by Main.verify.
 */
package com.torviro.cryptid.util;

public interface SignatureInterface {
    public String getFileName();
    public Identity getId();
    public String getTimestamp();
    public boolean isValid();

    @Override
    public String toString();
}
