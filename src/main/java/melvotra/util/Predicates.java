/*
 * Builds and simplifies composite predicates on top of java.util.function.Predicate. One shared
 * always-true instance and one shared always-false instance serve every type. The factories
 * recognise these constants by identity to fold them away; for example, and(p, alwaysTrue())
 * returns p itself. The constants' own or, and and negate overrides cover the case where a
 * constant is the left operand. The n-ary factories fall back to array-backed MultiOr and
 * MultiAnd, whose equality ignores term order, and the cache wrappers memoize each argument's
 * result in a map so the wrapped predicate runs once per distinct argument.
 */
package melvotra.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Creates a set of static (utility) operations for working with predicates extending on top of the base Java 8 methods.  
 *
 */
public class Predicates
{
    /**
     * The raw singleton is cast to the caller's type; this holds because its test ignores the
     * argument.
     */
    @SuppressWarnings("unchecked")
    public static final <T> Predicate<T> alwaysTrue()
    {
        return AlwaysTrue.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public static final <T> Predicate<T> alwaysFalse()
    {
        return AlwaysFalse.INSTANCE;
    }

    /**
     * Compares by reference, so only the shared singleton counts; a lambda that returns true for
     * everything still yields false here.
     */
    public static final <T> boolean alwaysTrue(Predicate<T> pred)
    {
        return (pred == Predicates.<T>alwaysTrue());
    }

    public static final <T> boolean alwaysFalse(Predicate<T> pred)
    {
        return (pred == Predicates.<T>alwaysFalse());
    }

    public static final <T> Predicate<T> always(boolean answer)
    {
        if (answer) {
            return Predicates.alwaysTrue();
        }
        return Predicates.alwaysFalse();
    }

    @SuppressWarnings("unchecked")
    public static final <T> Predicate<T> or(Predicate<T> p1, Predicate<? super T> p2)
    {
        // Only p2 is checked here; if p1 is itself a constant, its own or override returns the
        // simplified result instead.
        if (p2 == alwaysTrue()) {
            return alwaysTrue();
        }
        if (p2 == alwaysFalse()) {
            return p1;
        }
        // Delegates to p1's or, which for ordinary predicates is the library's default
        // short-circuiting combination.
        return p1.or(p2);
    }

    /**
     * With no arguments the result is an empty MultiOr, which rejects everything; one argument is
     * returned unchanged and two go through the simplifying pair form.
     */
    public static final <T> Predicate<T> or(Predicate<T>... tests)
    {
        if (tests.length == 1) {
            return tests[0];
        }
        if (tests.length == 2) {
            return or(tests[0], tests[1]);
        }

        return new MultiOr<T>(tests);
    }

    @SuppressWarnings("unchecked")
    public static final <T> Predicate<T> and(Predicate<T> p1, Predicate<? super T> p2)
    {
        if (p2 == alwaysTrue()) {
            return p1;
        }
        if (p2 == Predicates.<T>alwaysFalse()) {
            return alwaysFalse();
        }
        return p1.and(p2);
    }

    /**
     * An empty argument list yields an empty MultiAnd, which accepts everything, the identity of
     * logical and.
     */
    public static final <T> Predicate<T> and(Predicate<T>... tests)
    {
        if (tests.length == 1) {
            return tests[0];
        }
        if (tests.length == 2) {
            return and(tests[0], tests[1]);
        }

        return new MultiAnd<T>(tests);
    }

    /**
     * Combines two filters into a single filter, using AND.
     * @param f1
     * @param f2
     * @return
     */
    public static <T> Predicate<T> combine(Predicate<T> f1, Predicate<T>f2)
    {
        return and(f1, f2);
    }

    /**
     * Converts the given prediate into one that first checks a cache of Object: return value pairs.  The returned 
     * filter is not thread safe.
     * @param filter the filter to be cached.
     * @return the converted filter.
     */
    public static <T> Predicate<T> cache(Predicate<T> filter)
    {
        // The constants need no cache because their answer never depends on the argument, so they
        // are returned as is and stay recognisable by identity.
        if (alwaysTrue(filter) || alwaysFalse(filter)) {
            return filter;
        }
        return new CachedFilter<>(filter);
    }

    /**
     * Same as cache, but the filter uses a synchronized map internally and can be used from multiple threads.
     * @param filter
     * @return
     */
    public static <T> Predicate<T> parallelCache(Predicate<T> filter)
    {
        if (alwaysTrue(filter) || alwaysFalse(filter)) {
            return filter;
        }
        return new ParallelCachedFilter<>(filter);
    }

    /**
     * Treats the arrays as unordered: equal length and every element of set1 found in set2 by
     * Objects.equals, at a cost of length squared comparisons.
     */
    protected static <T> boolean setsEqual(T[] set1, T[] set2)
    {
        if (set1.length != set2.length) {
            return false;
        }

        for (T obj1 : set1) {
            if (!contains(set2, obj1)) {
                return false;
            }
        } //- for (all elements in set1)
        return true;
    } //- setsEqual()

    protected static <T> boolean contains(T[] set, T obj) {
        for (T obj1 : set) {
            if (Objects.equals(obj1, obj)) {
                    return true;
            }
        } //- for (all elements in the set)
        return false;
    } //- contains()

    //-----------------
    //- inner types
    
    private static final class AlwaysTrue<T> implements Predicate<T>, java.io.Serializable
    {
        final static long serialVersionUID = 1L;
        
        /**
         * Raw so one object serves all type arguments; the factories' identity checks depend on it
         * being the only instance.
         */
        public final static AlwaysTrue INSTANCE = new AlwaysTrue<>();

        @Override
        public final boolean test(T t) {
            return true;
        }

        @Override
        public final Predicate<T> or(Predicate<? super T> other) { return this; }

        /**
         * true and x is x, so the other predicate is handed back as is, cast without a check.
         */
        @Override
        public final Predicate<T> and(Predicate<? super T> other) { return (Predicate<T>) other; }

        @Override
        public final Predicate<T> negate()
        {
            return AlwaysFalse.INSTANCE;
        }

        //-------------------------------
        //- serialize support
        
        private Object readResolve() throws ObjectStreamException {
            // Deserialization would otherwise create a second instance that the identity checks in
            // the factories would not recognise.
            return INSTANCE;
        }

    } //- class

    private static final class AlwaysFalse<T> implements Predicate<T>, java.io.Serializable
    {
        final static long serialVersionUID = 1L;

        public final static AlwaysFalse INSTANCE = new AlwaysFalse<>();

        @Override
        public final boolean test(T t) { return false; }

        /**
         * false or x is x, so the result is other itself.
         */
        @Override
        public final Predicate<T> or(Predicate<? super T> other) { return (Predicate<T>) other; }

        /**
         * false and x is false whatever x is, so other is never consulted.
         */
        @Override
        public final Predicate<T> and(Predicate<? super T> other) { return this; }

        @Override
        public final Predicate<T> negate()
        {
            return AlwaysTrue.INSTANCE;
        }

        //-------------------------------
        //- serialize support
        
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    } //- class
    
    /**
     * Internal class that implements a simple two filter or operation.
     *
     */
    public static final class Or<T> extends APredicate<T>
    {
        static final long serialVersionUID = 1L;
        public final Predicate<T> pred1;
        public final Predicate<? super T> pred2;
        
        public Or(Predicate<T> pred1, Predicate<? super T> pred2)
        {
            this.pred1 = pred1;
            this.pred2 = pred2;
            
        } //- Or()

        @Override
        public boolean test(T t)
        {
            return pred1.test(t) || pred2.test(t);
        } //- test()

        @Override
        public boolean equals(Object obj)
        {
            // Equal when both operand pairs match in either order, since a or b is the same test
            // as b or a.
            return obj == this || (obj instanceof Or && (((Or<?>)obj).pred1.equals(pred1) && ((Or<?>)obj).pred2.equals(pred2) ||
                    ((Or<?>)obj).pred1.equals(pred2) && ((Or<?>)obj).pred2.equals(pred1)));
        } //- equals()

        @Override
        public int hashCode()
        {
            // Because + binds tighter than ^, the constant is XORed with the sum of the operand
            // hashes; the sum is order-free, so swapped operands hash alike, as equals requires.
            return 0xF328FDA3 ^ pred1.hashCode() + pred2.hashCode();
        } //- hashCode()
        
        
    } //- class
    
    public static class MultiOr<T> extends APredicate<T> implements java.io.Serializable
    {
        static final long serialVersionUID = 1L;
        /**
         * The caller's array is stored by reference, so changing it later changes this predicate.
         */
        public Predicate<T>[] filters;
        
        @SafeVarargs
        public MultiOr(Predicate<T>... filters)
        {
            this.filters = filters;
        } //- ctor()

        @Override
        public int hashCode() {
            // Summing the term hashes makes the result independent of term order, matching the
            // order-insensitive equals.
            int hash = 0;
            for (Predicate<T> filter : filters) {
                hash += filter.hashCode();
            }
            hash ^= 0x34_98_FE_82;
            return hash;
        } //- hashCode()

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof MultiOr && setsEqual(((MultiOr<?>) obj).filters, this.filters));
        } //- equals()

        @Override
        public boolean test(T t) {
            // Stops at the first term that accepts t, so later terms are not evaluated.
            for (Predicate<T> filter : filters) {
                if (filter.test(t)) {
                    return true;
                }
            } //- for (all terms)
            return false;
        } //- test()
        
        
    } //- class
    
    public static final class And<T> extends APredicate<T>
    {
        static final long serialVersionUID = 1L;

        public final Predicate<T> pred1;
        public final Predicate<? super T> pred2;
        
        public And(Predicate<T> pred1, Predicate<? super T> pred2)
        {
            this.pred1 = pred1;
            this.pred2 = pred2;
            
        } //- And()

        @Override
        public boolean test(T t)
        {
            return pred1.test(t) && pred2.test(t);
        } //- test()

        @Override
        public boolean equals(Object obj)
        {
            // As in Or, operands may appear in either order.
            return obj == this || (obj instanceof And && (((And<?>)obj).pred1.equals(pred1) && ((And<?>)obj).pred2.equals(pred2) ||
                    ((And<?>)obj).pred1.equals(pred2) && ((And<?>)obj).pred2.equals(pred1)));
        } //- equals()

        @Override
        public int hashCode()
        {
            return 0x2398FA32 ^ pred1.hashCode() + pred2.hashCode();
        } //- hashCode()
    } //- class
    
    public static class MultiAnd<T> extends APredicate<T> implements java.io.Serializable
    {
        static final long serialVersionUID = 1L;
        public Predicate<T>[] filters;
        
        @SafeVarargs
        public MultiAnd(Predicate<T>... filters)
        {
            this.filters = filters;
        } //- ctor()

        @Override
        public int hashCode() {
            int hash = 0;
            for (Predicate<T> filter : filters) {
                hash += filter.hashCode();
            }
            hash ^= 0xF3_98_FD_E1;
            return hash;
        } //- hashCode()

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof MultiAnd && setsEqual(((MultiAnd<?>) obj).filters, this.filters));
        } //- equals()

        @Override
        public boolean test(T t) {
            // Returns false on the first failing term; with no terms the loop is skipped and the
            // result is true.
            for (Predicate<T> filter : filters) {
                if (!filter.test(t)) {
                    return false;
                }
            } //- for (all terms)
            return true;
        } //- test()
        
        
    } //- class
    
    public static final class Negate<T> extends APredicate<T>
    {
        static final long serialVersionUID = 1L;
        public final Predicate<T> pred;
        
        public Negate(Predicate<T> pred)
        {
            this.pred = pred;
        } //- Negate()

        @Override
        public boolean test(T t)
        {
            return !pred.test(t);
        } //- test()

        @Override
        public boolean equals(Object obj)
        {
            return obj == this || (obj instanceof Negate && ((Negate<?>)obj).pred.equals(pred));
        } //- equals()

        @Override
        public int hashCode()
        {
            return 0x234FE832 ^ pred.hashCode();
        } //- hashCode()

        @Override
        public Predicate<T> negate()
        {
            // Negating a negation unwraps to the original predicate instead of nesting another
            // wrapper.
            return pred;
        } //- negate()
    } //- class
    
    public static class CachedFilter<T> extends APredicate<T>
    {
        static final long serialVersionUID = 1L;
        /**
         * Maps each argument seen so far to the base filter's answer; entries are never removed,
         * so the map grows with every distinct argument and relies on T having consistent equals
         * and hashCode.
         */
        private final Map<T,Boolean> d_filterCache;
        private final Predicate<T> d_baseFilter;
        
        protected CachedFilter(Predicate<T> baseFilter)
        {
            d_baseFilter = baseFilter;
            d_filterCache = new HashMap<>();
        } //- CachedFilter()

        @Override
        public boolean test(T o) {
            // A null lookup means not yet computed, since stored values are always non-null
            // Boolean results and both true and false are cached; HashMap also accepts a null
            // argument as key.
            Boolean test = d_filterCache.get(o);
            if (test == null) {
                test = d_baseFilter.test(o);
                d_filterCache.put(o, test);
            } //- if 
            return test;
        } //- test()

        @Override
        public boolean equals(Object obj) {
            // Two caches are equal when they wrap equal base filters, regardless of what each has
            // cached so far.
            return obj instanceof CachedFilter && ((CachedFilter<?>) obj).d_baseFilter.equals(d_baseFilter);
        } //- equals()

        @Override
        public int hashCode() {
            return 0x15623 ^ d_baseFilter.hashCode();
        } //- hashCode()        
    } //- CachedFilter
    
    public static class ParallelCachedFilter<T> extends APredicate<T>
    {
        static final long serialVersionUID = 1L;

        private final Map<T,Boolean> d_filterCache;
        private final Predicate<T> d_baseFilter;
        
        protected ParallelCachedFilter(Predicate<T> baseFilter)
        {
            d_baseFilter = baseFilter;
            // The synchronized map is used as the lock object below, which is the same lock its
            // own methods take.
            d_filterCache = Collections.synchronizedMap(new HashMap<>());
        } //- ParallelCachedFilter()

        @Override
        public boolean test(T o) {
            // Holding the lock across lookup, evaluation and put makes the check-then-store
            // atomic, so the base filter runs at most once per argument, but calls to it from
            // different threads are serialized.
            synchronized(d_filterCache) {
                Boolean test = d_filterCache.get(o);
                if (test == null) {
                    test = d_baseFilter.test(o);
                    d_filterCache.put(o, test);
                } //- if 
                return test;
            } //- synchronized
        } //- test()

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ParallelCachedFilter && ((ParallelCachedFilter<?>) obj).d_baseFilter.equals(d_baseFilter);
        } //- equals()

        @Override
        public int hashCode() {
            return 0x239F8EAE ^ d_baseFilter.hashCode();
        } //- hashCode()        
    } //- ParallelCachedFilter
    
} //- class
