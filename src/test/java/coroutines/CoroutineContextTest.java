/*
 * Builds two context elements with keys of their own and checks that they can be combined, looked
 * up, counted and removed through the CoroutineContext interface.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import kotlin.coroutines.CoroutineContext;

import org.junit.Test;

public class CoroutineContextTest {
    static final class Name extends AbstractElement {
        /**
         * An empty anonymous subclass gives each element class a key that differs from the other
         * by identity.
         */
        static final CoroutineContext.Key<Name> KEY = new CoroutineContext.Key<Name>() { };
        Name() { super(KEY); }
    }

    static final class Id extends AbstractElement {
        static final CoroutineContext.Key<Id> KEY = new CoroutineContext.Key<Id>() { };
        Id() { super(KEY); }
    }

    @Test
    public void elementsAreFoundByKeyFoldedAndRemoved() {
        Name name = new Name();
        Id id = new Id();
        // Joining the empty context on either side yields the element itself, not a wrapper.
        assertSame(name, EmptyCoroutineContext.INSTANCE.plus(name));
        assertSame(name, name.plus(EmptyCoroutineContext.INSTANCE));
        CoroutineContext both = name.plus(id);
        assertSame(name, both.get(Name.KEY));
        assertSame(id, both.get(Id.KEY));
        // fold starts at 0 and adds one per element, so two elements give 2.
        assertEquals(Integer.valueOf(2), both.fold(0, (count, element) -> count + 1));
        assertNull(both.minusKey(Name.KEY).get(Name.KEY));
        // Removing one of two elements leaves the remaining element itself as the result.
        assertSame(id, both.minusKey(Name.KEY));
        assertSame(name, name.minusKey(Id.KEY));
        assertNull(EmptyCoroutineContext.INSTANCE.get(Name.KEY));
    }
}
