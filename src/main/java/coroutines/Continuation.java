package coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Interface implemented by coroutines.
 */
public interface Continuation<T> {
    /**
     * Takes the outcome as an untyped Object, so callers and implementers must agree on its form.
     */
    void resumeWith(Object result);

    CoroutineContext getContext();
}
