/*
 * A three-cornered polygon of one loop, with its corners p1 to p3 in order; transforming it builds
 * a new Triangle from the transformed corners.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

public class Triangle implements IPolygon
{
    public final Point3d p1;
    public final Point3d p2;
    public final Point3d p3;

    public Triangle(Point3d p1, Point3d p2, Point3d p3)
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public IGeom transform(TransformInfo ti, int flags)
    {
        return new Triangle(ti.transform(p1), ti.transform(p2), ti.transform(p3));
    }

    @Override
    public int getNumLoops() { return 1; }

    @Override
    public int getNumPoints(int loop) { return 3; }

    @Override
    public Point3d getPoint(int loop, int i)
    {
        // Any loop number reads the same corners, and an i outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return new Point3d[] { p1, p2, p3 }[i];
    }
} //- class
