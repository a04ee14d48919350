package checks;

import kotlin.jvm.internal.Intrinsics;

/** Null and equality checks, as Kotlin's Intrinsics make them. */
public final class Checks {
	private Checks() {
	}

	/** Throws NullPointerException naming the parameter when it is null. */
	public static void checkParam(Object value, String name) {
		Intrinsics.checkNotNullParameter(value, name);
	}

	/** Throws NullPointerException naming the expression when its value is null. */
	public static void checkValue(Object value, String expression) {
		Intrinsics.checkNotNullExpressionValue(value, expression);
	}

	public static boolean areEqual(Object first, Object second) {
		return Intrinsics.areEqual(first, second);
	}
}
