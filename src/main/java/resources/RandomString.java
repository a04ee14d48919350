/*
 * Fills a reused buffer of fixed length with characters that SecureRandom picks uniformly from the
 * 62 letters and digits.
 */
package resources;

import java.security.SecureRandom;

/** A random token of letters and digits. */
public class RandomString {
	private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();
	private final char[] buffer;

	/**
	 * A length of 0 gives empty strings, and a negative length throws NegativeArraySizeException.
	 */
	public RandomString(int length) {
		buffer = new char[length];
	}

	public String generate() {
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		return new String(buffer);
	}
}
