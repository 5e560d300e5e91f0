package com.torviro.cryptid.util.utilities.exceptions;

/**
 * Declared by CryptKeyInterface for an identity that cannot be had; nothing throws it yet.
 */
public class IdentityErrorException extends Exception {
}
