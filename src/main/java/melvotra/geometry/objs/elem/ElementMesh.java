package melvotra.geometry.objs.elem;

import java.util.AbstractList;

/**
 * The elements (UVs, normals, ...) of the vertices of a run of primitives: a list over the primitives' vertices,
 * each reading {@code elements[indices[i]]}.
 */
public class ElementMesh<T> extends AbstractList<T>
{
    /** How elements map to the vertices: one for all, one per primitive, one per vertex of each primitive. */
    public static enum Mapping
    {
        ALL_SAME,
        PER_PRIM,
        PER_PRIM_VERTEX
    }

    public final Mapping mapping;
    public final T[] elements;
    public final int[] indices;
    final int d_vertsPerPrim;

    /** Elements for as many primitives as they give (ALL_SAME: one primitive). */
    public ElementMesh(Mapping mapping, T[] elements, int vertsPerPrim)
    {
        this(mapping, elements, new int[(mapping == Mapping.PER_PRIM_VERTEX) ? elements.length
                : (mapping == Mapping.PER_PRIM) ? elements.length * vertsPerPrim : vertsPerPrim], vertsPerPrim);
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (mapping == Mapping.PER_PRIM_VERTEX) ? i : (mapping == Mapping.PER_PRIM) ? i / vertsPerPrim : 0;
        }
    }

    /** Elements read through the given indices, one to each vertex of each primitive. */
    public ElementMesh(Mapping mapping, T[] elements, int[] indices, int vertsPerPrim)
    {
        this.mapping = mapping;
        this.elements = elements;
        this.indices = indices;
        d_vertsPerPrim = vertsPerPrim;
    }

    public T getPrimVertElement(int prim, int vert)
    {
        return get(prim * d_vertsPerPrim + vert);
    }

    @Override
    public T get(int index)
    {
        return elements[indices[index]];
    }

    @Override
    public int size()
    {
        return indices.length;
    }
} //- class
