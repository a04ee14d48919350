/*
 * Attaches one exception to another as suppressed by calling Throwable.addSuppressed through
 * reflection. suppress checks both arguments for null, asks ThrowableMethods for the looked-up
 * method, and skips the call when the lookup found none. Anything thrown along the way, including
 * checked exceptions from the reflective call, leaves suppress unchanged through rethrow.
 */
package app.suppress;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import strategy.DefaultSuppressStrategy;
import strategy.SuppressStrategy;

public class SuppressHelper {

    /**
     * Adds {@code exception} to the suppressed exceptions of {@code cause}
     * when the runtime provides {@code Throwable.addSuppressed}.
     */
    public void suppress(Throwable cause, Throwable exception) {
        try {
            // A null argument makes this throw, and the catch below passes that throwable on as it
            // is.
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            final Method addSuppressedMethod = ThrowableMethods.getAddSuppressedMethod();
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class ThrowableMethods {

        /**
         * Created once, when the class is first initialized on the first getAddSuppressedMethod
         * call, so the method scan runs only once.
         */
        private static final ThrowableMethods instance = new ThrowableMethods();

        private final Method addSuppressedMethod;
        private final Method getSuppressedMethod;

        private ThrowableMethods() {
            // getMethods lists only public methods, inherited ones included.
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            Method addSuppressedMethod = null;
            for (Method method : throwableMethods) {
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // Takes the first addSuppressed whose first parameter type is Throwable; a
                    // method with no parameters gives null from firstOrNull and is skipped.
                    if (Intrinsics.areEqual(ArraysKt.firstOrNull(parameterTypes), Throwable.class)) {
                        addSuppressedMethod = method;
                        break;
                    }
                }
            }
            this.addSuppressedMethod = addSuppressedMethod;

            Method getSuppressedMethod = null;
            for (Method method : throwableMethods) {
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getSuppressedMethod = method;
                    break;
                }
            }
            this.getSuppressedMethod = getSuppressedMethod;
        }

        static Method getAddSuppressedMethod() {
            return ThrowableMethods.instance.addSuppressedMethod;
        }
    }

    /**
     * Each call returns a new DefaultSuppressStrategy instance.
     */
    public SuppressStrategy createStrategy() {
        return new DefaultSuppressStrategy();
    }
}
