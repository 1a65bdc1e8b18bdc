/*
 * Holds two bounds, each with a flag saying whether the bound itself is valid; above sets the
 * upper bound to positive infinity.
 */
package melvotra.util;

/**
 * A range of valid double values.
 */
public class DoubleVR
{
    private final double d_lo;
    private final double d_hi;
    private final boolean d_loIncl;
    private final boolean d_hiIncl;

    private DoubleVR(double lo, double hi, boolean loIncl, boolean hiIncl)
    {
        d_lo = lo;
        d_hi = hi;
        d_loIncl = loIncl;
        d_hiIncl = hiIncl;
    }

    public static DoubleVR between(double lo, double hi, boolean loIncl, boolean hiIncl)
    {
        return new DoubleVR(lo, hi, loIncl, hiIncl);
    }

    public static DoubleVR above(double lo, boolean incl)
    {
        // The upper bound is excluded, so infinity itself is never contained.
        return new DoubleVR(lo, Double.POSITIVE_INFINITY, incl, false);
    }

    public boolean contains(double v)
    {
        // For between(0, 1, true, false), 0 passes by its flag and 1 fails; NaN fails every
        // comparison here, so it is never contained.
        return (v > d_lo || (d_loIncl && v == d_lo)) && (v < d_hi || (d_hiIncl && v == d_hi));
    }
} //- class
