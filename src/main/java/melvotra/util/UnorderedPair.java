package melvotra.util;

/**
 * A pair whose equals and hashCode ignore the order of its members. The members are compared by identity, as the
 * cycle check of {@link theUtil#equal} needs: comparing them by equals could itself run round the cycle.
 */
public class UnorderedPair<A,B>
{
    private final A d_a;
    private final B d_b;

    public UnorderedPair(A a, B b)
    {
        d_a = a;
        d_b = b;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof UnorderedPair)) {
            return false;
        }
        UnorderedPair<?,?> other = (UnorderedPair<?,?>) obj;
        return (d_a == other.d_a && d_b == other.d_b) || (d_a == other.d_b && d_b == other.d_a);
    } //- equals()

    @Override
    public int hashCode()
    {
        return System.identityHashCode(d_a) + System.identityHashCode(d_b);
    } //- hashCode()
} //- class
