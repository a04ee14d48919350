/*
 * A context holding no elements, kept as one shared instance. Folding returns the initial value
 * unchanged, lookups find nothing, and removing a key leaves this context. Adding another context
 * to it returns that context.
 */
package coroutines;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/*
 * A Singleton class for an empty coroutine context
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    private static final long serialVersionUID = 0;
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() { }

    /**
    * Keeps the singleton on deserialization.
    */
    private final Object readResolve() {
        return INSTANCE;
    }

    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        // There are no elements, so the operation is never invoked.
        return initial;
    }

    public <E extends Element> E get(Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    public CoroutineContext minusKey(Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The empty context adds nothing, so the sum is just the other context.
        return context;
    }

    public int hashCode() {
        return 0;
    }


    public String toString() {
        return "EmptyCoroutineContext";
    }
}
