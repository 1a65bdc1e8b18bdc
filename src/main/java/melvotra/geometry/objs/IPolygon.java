package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A polygon of one or more loops of points.
 */
public interface IPolygon extends IPrimitive
{
    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int i);

    @Override
    default int getNumPrims(int mask)
    {
        return (mask & 4) != 0 ? 1 : 0;
    }
}
