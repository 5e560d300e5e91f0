/*
 * Kinds of starting value an Identity lookup accepts, used by its constructor to choose a path.
 */
package com.torviro.cryptid.util;

public enum searchType {fp, email, serial}
