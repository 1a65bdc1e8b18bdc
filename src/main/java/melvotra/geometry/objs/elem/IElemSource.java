package melvotra.geometry.objs.elem;

import java.util.List;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Gives the elements of type T (UVs, normals, creases, orientations) of a run of primitives.
 */
public interface IElemSource<T>
{
    /** The source for the primitives from begin on, length of them. */
    IElemSource<T> subset(int begin, int length);

    /** The element of the given primitive as a whole. */
    T getPrimElement(int prim);

    /**
     * The elements of the polygons' vertices, vertsPerPrim to each polygon. The last argument is for sources of the
     * caller's that need it; this library's do not.
     */
    ElementMesh<T> generate(Class<T> type, List<? extends IPolygon> polys, IElemSource<Elements.Orient> orients,
            IPropsSrc props, int vertsPerPrim, boolean option);

    /** The elements of the vertices of the mesh that stands for the source primitive. */
    ElementMesh<T> generate(Class<T> type, IPrimitive source, Elements.Orient orient, Mesh mesh, IPrimProps props);
}
