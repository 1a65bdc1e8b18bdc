// Stand-in for JScience's org.jscience.physics.units.Unit: no served JScience version holds this package.
// Written from this project's callers only: a unit is a size in a base unit, and values convert between units of
// the same base.
package org.jscience.physics.units;

public class Unit
{
    public static final Unit ONE = new Unit("", 1);

    private final String d_base;
    private final double d_factor;

    Unit(String base, double factor)
    {
        d_base = base;
        d_factor = factor;
    }

    /** The unit of the given size in this one. */
    public Unit times(double factor)
    {
        return new Unit(d_base, d_factor * factor);
    }

    /** Converts a value in this unit to the given unit. */
    public double convert(double value, Unit to)
    {
        if (!d_base.equals(to.d_base)) {
            throw new IllegalArgumentException("Cannot convert " + d_base + " to " + to.d_base);
        }
        return value * d_factor / to.d_factor;
    }
}
