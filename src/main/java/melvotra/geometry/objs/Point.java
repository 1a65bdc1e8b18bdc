/*
 * A single located point: transforming maps it into a new Point, and it counts as one primitive
 * when the mask has point bit 1.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

public class Point implements IPrimitive
{
    public final Point3d loc;

    public Point(Point3d loc)
    {
        this.loc = loc;
    }

    @Override
    public IGeom transform(TransformInfo ti, int flags)
    {
        return new Point(ti.transform(loc));
    }

    @Override
    public int getNumPrims(int mask)
    {
        return (mask & 1) != 0 ? 1 : 0;
    }
} //- class
