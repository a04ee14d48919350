package coroutines;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Defines a singular element of a {@link CoroutineContext}.
 *
 * Inherit from this class to implement a custom element. The element keeps
 * the {@link CoroutineContext.Key} it was created with.
 */
public abstract class AbstractElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    /**
     * The key must be non-null. It is stored once and returned unchanged by getKey, so a lookup
     * with this same key finds this element.
     */
    public AbstractElement(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    /**
     * Standard single-element lookup: returns this element when the key is this element's key,
     * otherwise null.
     */
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    /**
     * Removing this element's own key leaves the empty context; any other key leaves this element
     * as is.
     */
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
