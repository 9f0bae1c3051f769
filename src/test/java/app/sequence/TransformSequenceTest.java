/*
 * The tests check that the iterator yields the source value, then each transformer result, and
 * ends at the first null: 1 becomes 3, then 3 fails x < 3, so the transformer returns null and
 * iteration stops. Calling hasNext twice must not advance the iterator, and a null source gives an
 * empty sequence.
 */
package app.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TransformSequenceTest {
    @Test
    public void sourceThenTransformerUntilNull() {
        Iterator<Integer> it = new TransformSequence<Integer>(() -> 1, x -> x < 3 ? x * 3 : null).iterator();
        assertTrue(it.hasNext());
        assertTrue(it.hasNext());
        assertEquals(1, (int) it.next());
        assertEquals(3, (int) it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertFalse(new TransformSequence<Integer>(() -> null, x -> x).iterator().hasNext());
    }
}
