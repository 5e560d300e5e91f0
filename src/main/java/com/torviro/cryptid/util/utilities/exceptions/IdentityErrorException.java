package com.torviro.cryptid.util.utilities.exceptions;

/**
 * Declared by CryptKeyInterface for a card whose identity cannot be read.
 */
public class IdentityErrorException extends Exception {
}
