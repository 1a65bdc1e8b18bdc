/*
 * A straight segment between two points: transforming maps both ends into a new segment, and it
 * counts as one primitive when the mask has line bit 2.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

public class LineSeg implements IPrimitive
{
    public final Point3d p1;
    public final Point3d p2;

    public LineSeg(Point3d p1, Point3d p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public IGeom transform(TransformInfo ti, int flags)
    {
        return new LineSeg(ti.transform(p1), ti.transform(p2));
    }

    @Override
    public int getNumPrims(int mask)
    {
        return (mask & 2) != 0 ? 1 : 0;
    }
} //- class
