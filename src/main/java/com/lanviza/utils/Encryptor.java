package com.lanviza.utils;

import java.security.GeneralSecurityException;

/**
 * Encrypts payloads (screenshots, log texts) before they leave the device.
 */
public interface Encryptor {
    /**
     * May return the input array itself, as NoOpEncryptor does.
     */
    byte[] encrypt(byte[] data) throws GeneralSecurityException;
}
