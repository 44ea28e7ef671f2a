/*
 * Plain JUnit tests, with no Android runner, of the ranges package: RangesKt's maxOf, minOf and
 * downTo, IntProgression.fromClosedRange, IntRange's membership, text, equality and hash, and the
 * end of IntProgressionIterator. list() collects any progression through for-each, so it relies on
 * each type being an Iterable of Integer that unboxes to int.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangesTest {
    private static List<Integer> list(Iterable<Integer> progression) {
        List<Integer> values = new ArrayList<>();
        for (int value : progression) {
            values.add(value);
        }
        return values;
    }

    @Test
    public void maxOfAndMinOf() {
        assertEquals(7, RangesKt.maxOf(3, 7));
        assertEquals(3, RangesKt.minOf(3, 7));
        // The long overloads handle values beyond int range, such as 7_000_000_000.
        assertEquals(7_000_000_000L, RangesKt.maxOf(7_000_000_000L, -1L));
        assertEquals(-1L, RangesKt.minOf(7_000_000_000L, -1L));
    }

    @Test
    public void downToIteratesDownwardsAndIsEmptyUpwards() {
        assertEquals(Arrays.asList(5, 4, 3, 2), list(RangesKt.downTo(5, 2)));
        // A downTo whose start is below its end is empty rather than counting upwards.
        assertEquals(Arrays.asList(), list(RangesKt.downTo(2, 5)));
        assertTrue(RangesKt.downTo(2, 5).isEmpty());
        // Step -2 from 5 with 0 as the bound gives 5, 3, 1. The last element is the lowest value
        // reachable from 5 in steps of 2, so 0 is never produced.
        assertEquals(Arrays.asList(5, 3, 1), list(IntProgression.Companion.fromClosedRange(5, 0, -2)));
    }

    @Test
    public void intRangeRules() {
        IntRange range = new IntRange(2, 7);
        assertTrue(range.contains(2));
        assertTrue(range.contains(7));
        assertFalse(range.contains(8));
        assertEquals("2..7", range.toString());
        // The hash is 31 * first + last: 31 * 2 + 7 = 69.
        assertEquals(69, range.hashCode());
        assertEquals(new IntRange(2, 7), range);
        assertNotEquals(new IntRange(2, 8), range);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), list(range));
        // Any two empty ranges are equal whatever their bounds, and each hashes to -1.
        assertEquals(new IntRange(5, 1), new IntRange(9, 0));
        assertEquals(-1, new IntRange(5, 1).hashCode());
        assertFalse(new IntRange(5, 1).contains(3));
    }

    @Test
    public void iteratorPastItsLastThrows() {
        // The arguments are first 1, last 2, step 1. nextInt() returns a primitive and next()
        // returns a boxed Integer, and both advance the same iterator.
        IntProgressionIterator iterator = new IntProgressionIterator(1, 2, 1);
        assertEquals(1, iterator.nextInt());
        assertEquals(Integer.valueOf(2), iterator.next());
        assertFalse(iterator.hasNext());
        try {
            iterator.nextInt();
            fail();
        } catch (NoSuchElementException expected) {
            // past its last
        }
    }
}
