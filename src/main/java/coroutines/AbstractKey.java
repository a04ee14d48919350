/*
 * Keys an element type that is a subtype of a base key's element type, so a lookup by either key
 * can match. The constructor collapses any chain of these keys down to the root base key, isKeyOf
 * matches by identity against this key or that root, and castElement hands the element to the
 * supplied conversion function.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Key for elements whose type is a subtype of the element type of a base
 * {@link CoroutineContext.Key}.
 */
public abstract class AbstractKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    private final Function1<CoroutineContext.Element, E> safeCast;
    private final CoroutineContext.Key<?> topmostKey;

    public AbstractKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = (Function1)safeCast;
        // When the base key is itself one of these keys, its stored root is taken instead, so with
        // C based on B and B based on A, C stores A.
        this.topmostKey = baseKey instanceof AbstractKey ? ((AbstractKey)baseKey).topmostKey : baseKey;
    }

    public final boolean isKeyOf(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // This is an identity check, so C from that chain matches C and A but not the intermediate
        // B.
        return key == this || this.topmostKey == key;
    }

    public final E castElement(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // The result is whatever the supplied function returns for this element.
        return this.safeCast.invoke(element);
    }
}
