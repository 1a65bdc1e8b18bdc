package melvotra.units;

import org.jscience.physics.units.Unit;

/**
 * A value with its unit.
 */
public class UnitDouble
{
    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit)
    {
        d_value = value;
        d_unit = unit;
    }

    /** The value converted to the given unit. */
    public double getValue(Unit unit)
    {
        return d_unit.convert(d_value, unit);
    }
} //- class
