package melvotra.scene3d.geom;

import melvotra.units.UnitDouble;

/**
 * A named material that can be edited: its attributes and the size of its texture. Implementations come from the
 * caller.
 */
public interface IAdvancedMaterial extends IMaterial
{
    String getName();

    IAdvancedMaterial clone();

    void setAttributes(IMatAttrs attrs);

    UnitDouble getWidth();

    UnitDouble getHeight();

    void setSize(UnitDouble width, UnitDouble height);
}
