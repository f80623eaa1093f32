package com.lanviza.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with one fixed key and IV, which the server receives separately (the
 * session's key event). When prependIv is set the output starts with the 16 IV bytes, followed
 * by the ciphertext; otherwise it is the ciphertext alone.
 */
public class AesEncryptor implements Encryptor {
    private final byte[] key;
    private final byte[] iv;
    private final boolean prependIv;

    public AesEncryptor(byte[] key, byte[] iv, boolean prependIv) {
        // Copies, so later changes to the caller's arrays do not change the key or IV used.
        this.key = key.clone();
        this.iv = iv.clone();
        this.prependIv = prependIv;
    }

    /**
     * A new cipher per call, so concurrent callers need no lock. Throws for a key that is not
     * 16, 24 or 32 bytes or an IV that is not 16 bytes.
     */
    @Override
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // PKCS5 pads to a multiple of 16 bytes. Example: 20 bytes of data give 32 ciphertext
        // bytes, and 48 with the IV prepended.
        byte[] encrypted = cipher.doFinal(data);
        if (!prependIv) {
            return encrypted;
        }
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }
}
