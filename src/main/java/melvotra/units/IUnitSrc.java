package melvotra.units;

import org.jscience.physics.units.Unit;

/**
 * Gives the unit a field shows its value in.
 */
public interface IUnitSrc
{
    Unit getUnit();
}
