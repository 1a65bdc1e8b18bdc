package melvotra.scene3d.geom;

import java.awt.Color;

/**
 * How a primitive is drawn. Implemented by callers.
 */
public interface IPrimProps
{
    /** The material, or null. */
    IMaterial getMaterial();

    /** The colour, or null to take the material's. */
    Color getColor();

    double getEdgeWidth();

    int getEdgeStipple();

    double getPointSize();

    int getOptions();
}
