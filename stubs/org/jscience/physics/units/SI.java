// Stand-in for JScience's org.jscience.physics.units.SI: no served JScience version holds this package.
// Holds the SI units that this project's callers use.
package org.jscience.physics.units;

public class SI
{
    public static final Unit METER = new Unit("m", 1);
}
