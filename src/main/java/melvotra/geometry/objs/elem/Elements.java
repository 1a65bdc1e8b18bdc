/*
 * Defines the element properties a node's property set can carry, each a source of per-vertex
 * elements, plus two kinds of source: Uniform gives one value everywhere, and Mapped passes
 * another source's values through a function. transform carries a property set into new
 * coordinates by wrapping normals and orientations in Mapped sources, so no elements are computed
 * until a generate call. Generated meshes reuse their index arrays and map only the distinct
 * elements.
 */
package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.PropertySet;

/**
 * The elements a geometry node can give its primitives: normals, creases, orientation and UV sets.
 */
public class Elements
{
    public static enum Orient { CCW, CW }

    /** A property whose value is a source of elements of the given type. */
    public static class ElemProp<T> extends Prop<IElemSource<T>>
    {
        /**
         * The element type at run time; the generate methods of IElemSource take such a class to
         * build typed element arrays.
         */
        public final Class<T> type;

        public ElemProp(Object key, Class<T> type, IElemSource<T> defVal)
        {
            super(key, defVal);
            this.type = type;
        }
    } //- class

    /**
     * Null-valued uniform sources compared by identity in transform, so only these instances count
     * as having no element.
     */
    public static final IElemSource<Point2d> NO_UV = new Uniform<>(null);
    public static final IElemSource<Vector3d> NO_NORMAL = new Uniform<>(null);

    public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("normal", Vector3d.class, NO_NORMAL);
    public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", Boolean.class, uniform(Boolean.FALSE));
    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", Orient.class, uniform(Orient.CCW));
    /**
     * The element properties other than the UV sets, which are kept by name under UV.
     */
    public static final List<ElemProp<?>> FIXED = Arrays.asList(NORMAL, CREASE, ORIENT);

    /** The UV sets by name. */
    public static final Prop<Map<String, IElemSource<Point2d>>> UV = new Prop<>("uv", Collections.emptyMap());

    /** A source giving the same element to every vertex of every primitive. */
    public static <T> IElemSource<T> uniform(T value)
    {
        return new Uniform<>(value);
    }

    /**
     * The elements in the coordinates the transform leads to: normals follow it, and the orientation flips under a
     * mirroring one.
     */
    public static IPropertySet transform(IPropertySet elements, TransformInfo ti)
    {
        IElemSource<Vector3d> normals = elements.get(NORMAL);
        // Skipping the sentinel keeps its null normal away from transformNormal and keeps
        // NO_NORMAL recognisable in the result.
        if (normals != NO_NORMAL) {
            normals = new Mapped<>(normals, ti::transformNormal);
        }
        IElemSource<Orient> orients = elements.get(ORIENT);
        if (ti.mirrors) {
            // A mirroring transform has a negative determinant, which reverses winding, so each
            // CCW becomes CW and the reverse.
            orients = new Mapped<>(orients, o -> (o == Orient.CCW) ? Orient.CW : Orient.CCW);
        }
        // Creases and UV sets do not change under a transform and are carried over as they are;
        // the result is built from just these four properties.
        return new PropertySet(NORMAL, normals, CREASE, elements.get(CREASE), ORIENT, orients, UV, elements.get(UV));
    }

    //-----------------
    //- inner types

    private static final class Uniform<T> implements IElemSource<T>
    {
        private final T d_value;

        Uniform(T value)
        {
            d_value = value;
        }

        /**
         * Every vertex has the same value, so a subset of this source is the source itself.
         */
        @Override
        public IElemSource<T> subset(int begin, int length) { return this; }

        @Override
        public T getPrimElement(int prim) { return d_value; }

        @Override
        public ElementMesh<T> generate(Class<T> type, List<? extends IPolygon> polys,
                IElemSource<Orient> orients, IPropsSrc props, int vertsPerPrim, boolean option)
        {
            // Each polygon counts as one primitive here.
            return generate(type, vertsPerPrim, polys.size());
        }

        @Override
        public ElementMesh<T> generate(Class<T> type, IPrimitive source, Orient orient, Mesh mesh, IPrimProps props)
        {
            // Mask 7 counts the mesh's primitives of every kind.
            return generate(type, mesh.getNumVertsPerPrim(), mesh.getNumPrims(7));
        }

        @SuppressWarnings("unchecked")
        private ElementMesh<T> generate(Class<T> type, int vertsPerPrim, int numPrims)
        {
            // Array.newInstance makes an array of the real element type, which a generic new T[]
            // cannot.
            T[] elements = (T[]) Array.newInstance(type, 1);
            elements[0] = d_value;
            // The index array is left all zeros, so every vertex reads element 0; three triangles
            // give nine zero indices.
            return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, elements, new int[numPrims * vertsPerPrim], vertsPerPrim);
        }
    } //- class

    /** A source whose elements are another's, mapped. */
    private static final class Mapped<T> implements IElemSource<T>
    {
        private final IElemSource<T> d_base;
        private final UnaryOperator<T> d_map;

        Mapped(IElemSource<T> base, UnaryOperator<T> map)
        {
            d_base = base;
            d_map = map;
        }

        @Override
        public IElemSource<T> subset(int begin, int length)
        {
            // Subsetting the base keeps the map, so the subset maps the same way.
            return new Mapped<>(d_base.subset(begin, length), d_map);
        }

        @Override
        public T getPrimElement(int prim)
        {
            return d_map.apply(d_base.getPrimElement(prim));
        }

        @Override
        public ElementMesh<T> generate(Class<T> type, List<? extends IPolygon> polys,
                IElemSource<Orient> orients, IPropsSrc props, int vertsPerPrim, boolean option)
        {
            return map(d_base.generate(type, polys, orients, props, vertsPerPrim, option));
        }

        @Override
        public ElementMesh<T> generate(Class<T> type, IPrimitive source, Orient orient, Mesh mesh, IPrimProps props)
        {
            return map(d_base.generate(type, source, orient, mesh, props));
        }

        private ElementMesh<T> map(ElementMesh<T> mesh)
        {
            // The base mesh's array is cloned, not changed; the map runs once per distinct element
            // while indices and mapping are reused, so a uniform base is mapped once.
            T[] elements = mesh.elements.clone();
            for (int i = 0; i < elements.length; i++) {
                elements[i] = d_map.apply(elements[i]);
            }
            return new ElementMesh<>(mesh.mapping, elements, mesh.indices, mesh.d_vertsPerPrim);
        }
    } //- class
} //- class
