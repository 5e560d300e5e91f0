package com.torviro.cryptid.util.utilities.exceptions;

/**
 * Thrown when "gpg --card-status" shows no card, or a card that does not match the identity
 * registered for it.
 */
public class DeviceNotFoundException extends Exception {
}
