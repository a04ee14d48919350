package util;

import java.security.SecureRandom;

/** Random alphanumeric tokens of a fixed length. */
public class TokenGenerator {
	private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final SecureRandom random = new SecureRandom();
	private final char[] buffer;

	public TokenGenerator(int length) {
		buffer = new char[length];
	}

	public String nextToken() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		}
		return new String(buffer);
	}
}
