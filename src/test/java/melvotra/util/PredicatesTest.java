/*
 * Tests Predicates' combinators on APredicate instances built from lambdas. and/or take shortcuts
 * when given the constant predicates, and their results compare equal whatever the operand order.
 * Negating twice gives back the original, and cache and parallelCache ask their base only once per
 * distinct value.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class PredicatesTest
{
    /**
     * Wraps a lambda in an APredicate so the tests work with APredicate instances and their
     * negate.
     */
    static APredicate<Integer> pred(Predicate<Integer> test)
    {
        return new APredicate<Integer>()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean test(Integer t) { return test.test(t); }
        };
    }

    final APredicate<Integer> pos = pred(i -> i > 0);
    final APredicate<Integer> even = pred(i -> i % 2 == 0);
    final APredicate<Integer> small = pred(i -> i < 10);

    @Test
    void combinesWithShortcutsAndEquality()
    {
        // An always-true or always-false operand decides the result outright: the combinator
        // returns either the constant or the other operand itself.
        assertSame(Predicates.alwaysTrue(), Predicates.or(pos, Predicates.alwaysTrue()));
        assertSame(pos, Predicates.or(pos, Predicates.alwaysFalse()));
        assertSame(pos, Predicates.and(pos, Predicates.alwaysTrue()));
        assertSame(Predicates.alwaysFalse(), Predicates.and(pos, Predicates.alwaysFalse()));

        Predicate<Integer> or = Predicates.or(pos, even);
        // -2 is even, 3 is positive and -3 is neither.
        assertTrue(or.test(-2) && or.test(3) && !or.test(-3));
        assertEquals(or, Predicates.or(even, pos));
        Predicate<Integer> and = Predicates.and(pos, even, small);
        // 4 passes all three; 12 fails small, -2 fails pos and 3 fails even.
        assertTrue(and.test(4) && !and.test(12) && !and.test(-2) && !and.test(3));
        assertEquals(and, Predicates.and(small, pos, even));
        Predicate<Integer> multiOr = Predicates.or(pos, even, small);
        // -4 passes as even and 11 as positive.
        assertTrue(multiOr.test(-4) && multiOr.test(11));
        // A repeated operand does not change the result, since -3 is neither positive nor even.
        assertFalse(Predicates.or(pos, even, pos).test(-3));
        assertEquals(multiOr, Predicates.or(even, small, pos));
        assertNotEquals(and, multiOr);

        assertFalse(pos.negate().test(1));
        // Negating twice returns the original instance, and two separate negations compare equal.
        assertSame(pos, pos.negate().negate());
        assertEquals(pos.negate(), pos.negate());
    }

    @Test
    void cachesAskTheBaseOncePerValue()
    {
        AtomicInteger calls = new AtomicInteger();
        Predicate<Integer> base = pred(i -> { calls.incrementAndGet(); return i > 0; });
        // Both cache kinds run the same checks, with the counter reset for each.
        for (Predicate<Integer> cached : new Predicate[] { Predicates.cache(base), Predicates.parallelCache(base) }) {
            calls.set(0);
            // Each value is tested twice; a count of 2 means one base call per distinct value, 1
            // and -1.
            assertTrue(cached.test(1) && cached.test(1));
            assertFalse(cached.test(-1) || cached.test(-1));
            assertEquals(2, calls.get());
        }
        // Caching a constant predicate returns it unchanged.
        assertSame(Predicates.alwaysTrue(), Predicates.cache(Predicates.alwaysTrue()));
    }
}
