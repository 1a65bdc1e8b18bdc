/*
 * Stores primitives of one kind as runs of vertex indices into a shared array; counting,
 * transforming and expanding all read the indices in steps of primtype + 1.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Primitives of one kind over shared vertices: primtype 0 points, 1 lines, 2 triangles, 3 quads; indices hold the
 * vertices of each primitive in turn. Flag 2: smooth normals.
 */
public class Mesh implements IPrimitive
{
    public final int primtype;
    public final Point3d[] vertices;
    public final int[] indices;
    private final int d_flags;

    public Mesh(int primtype, Point3d[] vertices, int[] indices, int flags)
    {
        this.primtype = primtype;
        this.vertices = vertices;
        this.indices = indices;
        d_flags = flags;
    }

    public boolean testFlag(int flag)
    {
        return (d_flags & flag) != 0;
    }

    public int getNumVertsPerPrim()
    {
        return primtype + 1;
    }

    @Override
    public int getNumPrims(int mask)
    {
        // Primtypes 0 and 1 answer to mask bits 1 and 2, and triangles and quads both to 4: nine
        // triangle indices give 3 for mask 4 and 0 for mask 3.
        int kind = (primtype == 0) ? 1 : (primtype == 1) ? 2 : 4;
        return (mask & kind) != 0 ? indices.length / getNumVertsPerPrim() : 0;
    }

    @Override
    public IGeom transform(TransformInfo ti, int flags)
    {
        // The indices array is shared with the new mesh; only the vertices are transformed.
        return new Mesh(primtype, ti.transform(vertices), indices, d_flags);
    }

    /** The primitives of this mesh as objects. */
    public List<IPrimitive> getPrimitives()
    {
        List<IPrimitive> prims = new ArrayList<>();
        for (int i = 0; i < indices.length; i += getNumVertsPerPrim()) {
            switch (primtype)
            {
                case 0: prims.add(new Point(vertex(i))); break;
                case 1: prims.add(new LineSeg(vertex(i), vertex(i + 1))); break;
                case 2: prims.add(new Triangle(vertex(i), vertex(i + 1), vertex(i + 2))); break;
                // Any primtype above 2 is read as quads of four vertices.
                default: prims.add(new Quad(vertex(i), vertex(i + 1), vertex(i + 2), vertex(i + 3)));
            }
        }
        return prims;
    }

    private Point3d vertex(int ix)
    {
        // Indices pick vertices, so one vertex can serve several primitives.
        return vertices[indices[ix]];
    }
} //- class
