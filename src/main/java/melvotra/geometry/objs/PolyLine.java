/*
 * A strip through its vertices, transformed as a new strip; it counts as one line primitive for
 * mask bit 2, however many segments it has.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

/** A strip of connected line segments through its vertices. */
public class PolyLine implements IPrimitive
{
    public final Point3d[] verts;

    public PolyLine(Point3d... verts)
    {
        this.verts = verts;
    }

    @Override
    public IGeom transform(TransformInfo ti, int flags)
    {
        return new PolyLine(ti.transform(verts));
    }

    @Override
    public int getNumPrims(int mask)
    {
        return (mask & 2) != 0 ? 1 : 0;
    }
} //- class
