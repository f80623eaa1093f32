/*
 * Wraps RSA with PKCS#1 v1.5 padding around base64-encoded keys: the constructor parses an X.509
 * public key into an encrypting Cipher and, when given, a PKCS#8 private key into a decrypting
 * one. Cipher objects are not thread-safe, so encrypt and decrypt are synchronized on the
 * instance, and the base64 helpers go through them. Without a private key, decrypt throws
 * NoSuchAlgorithmException.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
	private Cipher encryptor;
	private Cipher decryptor;

	public RsaCipher(String publicKey, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// load raw key
		byte[] pkb = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);

		// create key spec
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pkb);

		// turns it to RSA type
		KeyFactory kf = KeyFactory.getInstance("RSA");
		// generatePublic throws InvalidKeySpecException when the bytes are not an X.509
		// SubjectPublicKeyInfo.
		PublicKey pk = kf.generatePublic(keySpec);

		// turn public key into a cipher
		encryptor = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		// Initialized once; doFinal resets the cipher to this state, so the same object serves
		// each call.
		encryptor.init(Cipher.ENCRYPT_MODE, pk);

		if (privateKey != null) {
			// load raw key
			byte[] priv = Base64.decode(privateKey.getBytes(), Base64.DEFAULT);

			// create key spec
			PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(priv);

			// turns it to RSA type
			KeyFactory rf = KeyFactory.getInstance("RSA");
			PrivateKey prk = rf.generatePrivate(privKeySpec);

			// turn private key into a cipher
			decryptor = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			decryptor.init(Cipher.DECRYPT_MODE, prk);
		}
	}

	public RsaCipher(String publicKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		this(publicKey, null);
	}

	public synchronized byte[] encrypt(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
		// With PKCS#1 padding one call takes at most the key size in bytes minus 11, e.g. up to
		// 245 bytes for a 2048-bit key; longer input throws IllegalBlockSizeException.
		return encryptor.doFinal(input);
	}

	public String encryptToBase64(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
		// NO_WRAP keeps the result on one line with no line breaks.
		return Base64.encodeToString(this.encrypt(input), Base64.NO_WRAP);
	}

	public synchronized byte[] decrypt(byte[] input) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		if (decryptor == null) {
			throw new NoSuchAlgorithmException("Decryption not supported.");
		}
		return decryptor.doFinal(input);
	}

	public byte[] decryptBase64(final String base64Input) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		return this.decrypt(Base64.decode(base64Input, Base64.NO_WRAP));
	}
}
