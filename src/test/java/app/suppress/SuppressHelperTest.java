/*
 * Checks that SuppressHelper.suppress records its second exception as suppressed on the first, and
 * that it rejects a null one.
 */
package app.suppress;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SuppressHelperTest {
    @Test
    public void exceptionIsSuppressedIntoItsCause() {
        Exception cause = new Exception("cause");
        Exception closing = new IllegalStateException("close");
        // The closing exception must end up as the cause's only suppressed entry.
        new SuppressHelper().suppress(cause, closing);
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());
    }

    @Test(expected = NullPointerException.class)
    public void nullExceptionFails() {
        new SuppressHelper().suppress(new Exception(), null);
    }
}
