/*
 * Hands out fresh random byte arrays of a requested length from one SecureRandom created with the
 * helper.
 */
package com.lanviza.utils;

import java.security.SecureRandom;

public class SecureRandomHelper {

	private SecureRandom rand;

	public SecureRandomHelper() {
		rand = new SecureRandom();
	}

	public byte[] nextRandomBytes(int length) {
		byte[] data = new byte[length];
		rand.nextBytes(data);
		return data;
	}
}
