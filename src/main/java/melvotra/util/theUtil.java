package melvotra.util;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Static helpers shared across the library.
 */
public class theUtil
{
    public static boolean eq(double a, double b, double eps)
    {
        return Math.abs(a - b) <= eps;
    }

    /** Whether v is greater than zero by more than eps. */
    public static boolean gt0(double v, double eps)
    {
        return v > eps;
    }

    /**
     * Compares a and b; a pair already in {@code compared} counts as equal, which stops cycles. An
     * {@link ICyclicSurrogate} decides through cyclicEquals, anything else through equals.
     */
    public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object,Object>> compared)
    {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (!(a instanceof ICyclicSurrogate)) {
            return Objects.equals(a, b);
        }
        UnorderedPair<Object,Object> pair = new UnorderedPair<>(a, b);
        if (!compared.add(pair)) {
            return true;
        }
        return ((ICyclicSurrogate) a).cyclicEquals(b, compared);
    } //- equal()

    /** Compares two lists element by element through {@link #equal}. */
    public static boolean surrogateListsEqual(List<?> list1, List<?> list2)
    {
        if (list1.size() != list2.size()) {
            return false;
        }
        HashSet<UnorderedPair<Object,Object>> compared = new HashSet<>();
        for (int i = 0; i < list1.size(); i++) {
            if (!equal(list1.get(i), list2.get(i), compared)) {
                return false;
            }
        }
        return true;
    } //- surrogateListsEqual()

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<? extends T> list, Class<T> type)
    {
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    public static <T> Stream<T> toStream(Enumeration<T> e)
    {
        return Collections.list(e).stream();
    }
} //- class
