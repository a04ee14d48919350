package util;

public final class NumberChecks {
	private NumberChecks() {
	}

	/** True when Integer.parseInt accepts text: digits only, within the int range. */
	public static boolean isNumeric(String text) {
		// More than 10 characters cannot fit in an int, and 10 digits always fit in a long, so
		// parseLong cannot overflow. "2147483648" passes the loop and fails the last test.
		if (text == null || text.isEmpty() || text.length() > 10)
			return false;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return Long.parseLong(text) <= Integer.MAX_VALUE;
	}
}
