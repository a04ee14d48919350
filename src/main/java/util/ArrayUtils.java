package util;

/** Array helpers. */
public final class ArrayUtils {
	private ArrayUtils() {
	}

	/** The first element, or null for an empty array. */
	public static <T> T first(T[] array) {
		return array.length == 0 ? null : array[0];
	}
}
