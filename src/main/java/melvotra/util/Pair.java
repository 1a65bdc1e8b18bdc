/*
 * Holds two public final values; equality stays Object identity.
 */
package melvotra.util;

public class Pair<A,B>
{
    public final A v1;
    public final B v2;

    public Pair(A v1, B v2)
    {
        this.v1 = v1;
        this.v2 = v2;
    }
} //- class
