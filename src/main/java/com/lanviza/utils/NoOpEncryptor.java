package com.lanviza.utils;

/**
 * Used when no encryption is set up: returns the data unchanged (the same array).
 */
public class NoOpEncryptor implements Encryptor {
    @Override
    public byte[] encrypt(byte[] data) {
        // Same array, so changes to the result also change the input.
        return data;
    }
}
