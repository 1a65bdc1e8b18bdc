/*
 * Serializes a tree of geometry nodes to an ObjectOutput as a tagged binary stream: a four-int
 * header, then one record per primitive or mesh, then a GT_END tag. The public write walks the
 * nodes depth first, concatenating each node's transform with its parent's. It flattens the node's
 * geometry and per-primitive element data (UVs, normals, creases, orientations) into the root
 * frame, then dispatches on geometry type. Curves and faces are tessellated into meshes using the
 * given error tolerances, and explodable geometry is split with its element data sliced to match.
 * A running primitive offset, passed into and returned from every call, indexes the shared
 * IPropsSrc, which supplies color, material and edge or point settings.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;

/**
 * Writes geometry streams.
 */
public class GeomWriter
{
    /**
     * Used only by ElementSources.getUV, to report at FINE level a UV set name that has no data.
     */
    private static final Logger LOGGER = Logger.getLogger(GeomWriter.class.getName());
    
    /**
     * Stream format versions; curr returns the last declared constant, so a constant appended at
     * the end becomes the current version.
     */
    public static enum Version
    {
        VERSION_0000,
        VERSION_0001,
        VERSION_0002,
        VERSION_0003,
        VERSION_0004,
        VERSION_0005,
        VERSION_0006,
        VERSION_0007,
        VERSION_0008;
        
        public static Version curr()
        {
            return values()[values().length - 1];
        }
    }
    /**
     * Computed once at class initialization; with VERSION_0008 declared last, this is 8.
     */
    public static int CURR_VERSION = Version.curr().ordinal();
        
    /**
     * Ordinals are written as record tags, so the order of these constants is part of the stream
     * format. GT_END, ordinal 0, marks the end of the record sequence.
     */
    private static enum GeomType
    {
        GT_END,
        GT_POINT,
        GT_LINE_STRIP,
        GT_LINESEG,
        GT_TRIANGLE,
        GT_QUAD,
        GT_POLYGON,
        GT_MESH;
    }

    /**
     * Ordinals are written by writeElements to say how an element block's values line up with the
     * mesh, so the constant order is part of the format.
     */
    private static enum ElemMapping
    {
        EM_PER_INDEX,
        EM_PER_FACE,
        EM_ALL_SAME,
        EM_NONE;
    }
    
    /**
     * Entry point. The primitive offset starts at 0 and advances through the tree in depth-first
     * order, so props must be indexed in that same order across every node.
     */
    public static void write(ObjectOutput writer, IGeomNode node, IPropsSrc props,
            double curveError, double faceError)
    throws IOException
    {
        // Header; all fields are written as zero.
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        
        // The root's parent transform is the identity, so the root's own local transform is
        // applied unchanged.
        writeNode(writer, TransformUtil.IDENTITY, node, props, 0, curveError, faceError);
        
        // Written once, after all records of the whole tree, so a reader can stop on this tag.
        writer.writeInt(GeomType.GT_END.ordinal());
    }
    
    /**
     * Writes this node's geometry, then each child in order, passing each child this node's
     * combined transform. Returns the offset just past this subtree. For example, called at offset
     * 10 on a node holding 2 primitives with one child of 3, it returns 15.
     */
    private static int writeNode(ObjectOutput writer, ITransform parentTransform, IGeomNode node,
            IPropsSrc props, int primOffset, double curveError, double faceError)
    throws IOException
    {
        // Parent first, then local, so a child's geometry is placed by its own transform and then
        // by every ancestor's.
        TransformInfo ti = parentTransform.concatenate(node.getLocalTransform()).getInfo();
        
        IGeom geom = node.getLocalGeom();
        IPropertySet elements = node.getLocalElements();
        primOffset = writeGeom(writer, geom, ti, props, primOffset, elements, curveError, faceError);
        
        for (IGeomNode child : node.getChildren())
            primOffset = writeNode(writer, ti.xform, child, props, primOffset, curveError, faceError);
        
        return primOffset;
    }
    
    private static int writeGeom(ObjectOutput writer, IGeom geom, TransformInfo ti, IPropsSrc props,
            int primOffset, IPropertySet elements, double curveError, double faceError)
    throws IOException
    {
        // Flatten the thing.
        geom = geom.transform(ti, 0);
        
        // Element data gets the same transform info as the geometry, so directional data such as
        // normals stays consistent with the moved vertices.
        elements = Elements.transform(elements, ti);
            
        // Element sources are trimmed to this geometry's primitive count, so later per-primitive
        // lookups start at this geometry's first primitive.
        ElementSources elSrc = new ElementSources(elements, geom.getNumPrims(7));
        
        return writeGeom(writer, geom, props, primOffset, elSrc, curveError, faceError);
    }

    /**
     * The first matching branch wins, so geometry that would pass several tests is written by the
     * earliest one. Single primitives consume one props entry each, and mesh-producing branches
     * take the advanced offset from writeMesh.
     */
    private static int writeGeom(ObjectOutput writer, IGeom geom, IPropsSrc props,
            int primOffset, ElementSources elements, double curveError, double faceError)
    throws IOException
    {
        if (geom instanceof Point)
            writePoint(writer, (Point)geom, props.get(primOffset++));
        else if (geom instanceof LineSeg)
            writeLineSeg(writer, (LineSeg)geom, props.get(primOffset++));
        else if (geom instanceof PolyLine)
            writeLineStrip(writer, (PolyLine)geom, props.get(primOffset++));
        else if (geom instanceof Triangle)
        {
            writeTriangle(writer, (Triangle)geom, props.get(primOffset), elements);
            primOffset++;
        }
        else if (geom instanceof Quad)
        {
            writeQuad(writer, (Quad)geom, props.get(primOffset), elements);
            primOffset++;
        }
        else if (geom instanceof IPlanarFace)
        {
            // A planar face is written as one polygon record, with curved edges approximated
            // within curveError.
            writePoly(writer, ((IPlanarFace)geom).toPoly(curveError), props.get(primOffset), elements);
            primOffset++;
        }
        else if (geom instanceof Mesh)
            primOffset = writeMesh(writer, (Mesh)geom, props, primOffset, elements, null);
        else if (geom instanceof ICurve)
        {
            // Passing the curve as source makes writeMesh spend a single props entry on the whole
            // segment mesh instead of one per segment.
            Mesh mesh = ((ICurve)geom).getSegments(curveError);
            primOffset = writeMesh(writer, mesh, props, primOffset, elements, (ICurve)geom);
        }
        else if (geom instanceof IFace)
        {
            // The face is triangulated within faceError, and, as with curves, the mesh uses one
            // props entry because the face is passed as source.
            Mesh mesh = ((IFace)geom).triangulate(faceError);
            primOffset = writeMesh(writer, mesh, props, primOffset, elements, (IFace)geom);
        }
        else if (geom.canExplode())
        {
            // offset indexes this geometry's element sources and is separate from primOffset. For
            // example, parts with 2 and 3 primitives get element slices starting at 0 and 2, with
            // lengths 2 and 3.
            int offset = 0;
            for (IGeom subGeom : geom.explode(new ArrayList<IGeom>()))
            {
                int numPrims = subGeom.getNumPrims(7);
                ElementSources subElems = elements.sublist(offset, numPrims);
                primOffset = writeGeom(writer, subGeom, props, primOffset, subElems, curveError, faceError);
                offset += numPrims;
            }
        }
        else // Misc.
        {
            // Any other geometry is expected to hold no primitives, so it writes nothing and
            // leaves the offset where it was.
            assert(geom.getNumPrims(7) == 0);
            primOffset += geom.getNumPrims(7);
        }
        
        return primOffset;
    }
    
    /**
     * Returns the material's UV set name, or null when there is no material. Callers treat null as
     * "no texture coordinates".
     */
    public static String getUVSet(IMaterial mat)
    {
        if (mat == null) return null;
        return mat.getAttributes().getUVSet();
    }
    
    /**
     * Texture coordinates for a single polygon. Returns an empty list when the material names no
     * UV set or no UV data can be found.
     */
    private static List<Point2d> generateUVDiffuse(IPolygon face, IPrimProps props, ElementSources elements)
    {
        String uvSet = getUVSet(props.getMaterial());
        if (uvSet != null)
        {
            IElemSource<Point2d> uv = elements.getUV(uvSet);
            // When the named lookup yields the NO_UV marker, a second lookup by a fixed set name
            // is tried before giving up.
            if (uv == Elements.NO_UV) uv = elements.getUV("teciuv0x193fa");
            return generateElements(face, props, elements, Point2d.class, uv, Elements.NO_UV);
        }
        else
            return Collections.emptyList();
    }
    
    /**
     * Polygons are always faces, so these three wrappers pass true to the needs checks and
     * therefore always look up their element source.
     */
    private static List<Vector3d> generateNormals(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsNormals(true), face, props, elements, Elements.NORMAL, Elements.NO_NORMAL);
    }

    private static List<Boolean> generateCreases(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsCreases(true), face, props, elements, Elements.CREASE, null);
    }

    private static List<Elements.Orient> generateOrients(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsOrients(true), face, props, elements, Elements.ORIENT, null);
    }
    
    /**
     * Resolves the source for one element kind, or returns an empty list when that kind is not
     * needed.
     */
    private static <ElemT> List<ElemT> generateElements(boolean needsElements, IPolygon face, IPrimProps props,
            ElementSources allElements, Elements.ElemProp<ElemT> elemProp, IElemSource<ElemT> noElems)
    {
        if (needsElements)
        {
            IElemSource<ElemT> elements = allElements.get(elemProp);
            return generateElements(face, props, allElements, elemProp.type, elements, noElems);
        }
        else
            return Collections.emptyList();
    }

    /**
     * noElems is compared by identity. Creases and orientations pass null, so for them only a
     * missing source short-circuits.
     */
    private static <ElemT> List<ElemT> generateElements(IPolygon face, IPrimProps props,
            ElementSources allElements, Class<ElemT> type, IElemSource<ElemT> elements,
            IElemSource<ElemT> noElems)
    {
        if (elements == noElems) return Collections.emptyList();

        // Generation runs over a one-face list, so the result holds values for just this polygon's
        // vertices.
        ElementMesh<ElemT> elemMesh = elements.generate(
                type,
                Collections.singletonList(face),
                allElements.get(Elements.ORIENT),
                new UniformProps(props),
                PolyUtil.getNumVerts(face),
                false);
        // A uniform result collapses to one value, taken from primitive 0, vertex 0. Otherwise the
        // ElementMesh is itself returned as the list, with one value per vertex. The reader tells
        // the two cases apart by the list length.
        if (elemMesh.mapping == ElementMesh.Mapping.ALL_SAME)
            return Collections.singletonList(elemMesh.getPrimVertElement(0, 0));
        else
            return elemMesh;
    }
    
    /**
     * Record: tag, meta, then the location as three floats.
     */
    private static void writePoint(ObjectOutput writer, Point point, IPrimProps props)
    throws IOException
    {
        beginGeom(writer, point, GeomType.GT_POINT.ordinal(), props);
        
        writeTuple3d(writer, point.loc); 
    }
    
    /**
     * Record: tag, meta, then exactly two points with no count prefix.
     */
    private static void writeLineSeg(ObjectOutput writer, LineSeg line, IPrimProps props)
    throws IOException
    {
        beginGeom(writer, line, GeomType.GT_LINESEG.ordinal(), props);
        
        write(writer, line.p1, line.p2);
        // TODO: Normals.
    }

    /**
     * Unlike a line segment, the strip's vertices are count-prefixed because their number varies.
     */
    private static void writeLineStrip(ObjectOutput writer, PolyLine line, IPrimProps props)
    throws IOException
    {
        beginGeom(writer, line, GeomType.GT_LINE_STRIP.ordinal(), props);

        writeArray(writer, line.verts);
        // TODO: Normals.
    }
    
    /**
     * Shared head of face records: tag, count-prefixed UV, normal and crease lists (count 0 when
     * absent), one orientation boolean, then meta. Vertex data follows in the caller.
     */
    private static void beginPoly(ObjectOutput writer, GeomType type, IPolygon poly,
            IPrimProps props, ElementSources elements)
    throws IOException
    {
        writer.writeInt(type.ordinal());
        
        writeTuple2dList(writer, generateUVDiffuse(poly, props, elements));
        writeTuple3dList(writer, generateNormals(poly, props, elements));
        writeBooleanList(writer, generateCreases(poly, props, elements));
        List<Elements.Orient> orients = generateOrients(poly, props, elements);
        // Only the first orientation is kept because the whole polygon gets one flag. With none
        // available, it defaults to CCW, which writeOrient writes as true.
        Elements.Orient orient = orients.isEmpty() ? Elements.Orient.CCW : orients.get(0);
        writeOrient(writer, orient);
        
        writeMeta(writer, poly, props);
    }
    
    /**
     * Three corners follow the head with no count, since the tag fixes the number.
     */
    private static void writeTriangle(ObjectOutput writer, Triangle tri, IPrimProps props,
            ElementSources elements)
    throws IOException
    {
        beginPoly(writer, GeomType.GT_TRIANGLE, tri, props, elements);
        
        write(writer, tri.p1, tri.p2, tri.p3);
    }
    
    /**
     * Four corners follow the head with no count, as for triangles.
     */
    private static void writeQuad(ObjectOutput writer, Quad quad, IPrimProps props,
            ElementSources elements)
    throws IOException
    {
        beginPoly(writer, GeomType.GT_QUAD, quad, props, elements);
        
        write(writer, quad.p1, quad.p2, quad.p3, quad.p4);
    }
    
    /**
     * Loops are written as a loop count, then each loop's point count and points. For example, an
     * outer loop of 4 points with a hole of 3 writes 2, then 4 and four points, then 3 and three
     * points.
     */
    private static void writePoly(ObjectOutput writer, IPolygon poly, IPrimProps props, ElementSources elements)
    throws IOException
    {
        beginPoly(writer, GeomType.GT_POLYGON, poly, props, elements);
        
        writer.writeInt(poly.getNumLoops());
        for (int m = 0; m < poly.getNumLoops(); ++m)
        {
            writer.writeInt(poly.getNumPoints(m));
            for (int n = 0; n < poly.getNumPoints(m); ++n)
            {
                Point3d p = poly.getPoint(m, n);
                writeTuple3d(writer, p);
            }
        }
    }
    
    /**
     * Mesh record layout: tag, smooth flag, primitive-kind tag, vertices, indices, four optional
     * element blocks (UV, normals, creases, orientations), a table of distinct props as meta
     * records, then run-length props references. Returns pOffset plus the number of props entries
     * consumed.
     */
    private static int writeMesh(ObjectOutput writer, Mesh mesh, IPropsSrc props,
            int pOffset, ElementSources elements, IPrimitive source)
    throws IOException
    {
        writer.writeInt(GeomType.GT_MESH.ordinal());
        
        // Only primtype 2 and 3, written below as triangle and quad, count as faces that get
        // normals, creases, orientations and UVs.
        final boolean isFaceType = isFaceType(mesh);
        
        // The mesh flag tested here is stored in the stream as the smooth-normals boolean.
        final boolean smoothNormals = mesh.testFlag(2);
        writer.writeBoolean(smoothNormals);

        // The primitive kind is encoded with the same tags used for standalone point, segment,
        // triangle and quad records.
        switch (mesh.primtype)
        {
        case 0:
            writer.writeInt(GeomType.GT_POINT.ordinal());
            break;
            
        case 1:
            writer.writeInt(GeomType.GT_LINESEG.ordinal());
            break;
            
        case 2:
            writer.writeInt(GeomType.GT_TRIANGLE.ordinal());
            break;
            
        case 3:
            writer.writeInt(GeomType.GT_QUAD.ordinal());
            break;
        
        default:
            assert(false);
        }
        
        boolean needsTexUV = false;
        
        // TODO: For now have a single, fake property for each substitute
        //       primitive (for face attribute generation.)
        final int numPrims = mesh.getNumPrims(7);
        // A mesh built from a curve or face consumes one props entry; a plain mesh consumes one
        // per primitive. For example, a curve split into 40 segments uses 1 entry, while a
        // 40-triangle mesh uses 40.
        final int numProps = (source != null) ? 1 : numPrims;

        // Each distinct IPrimProps instance gets an index equal to the map size at insertion. Meta
        // records are later written in keySet order, so indices and records match only if
        // iteration follows insertion order.
        final Map<IPrimProps, Integer> primMap = new LinkedIdentityHashMap<>();
        final List<int[]> offsets = new ArrayList<>();
        
        // The loop walks the props range in runs. Each run records its length and its props index,
        // so a long stretch of one props object costs a single pair.
        int pEnd = numProps + pOffset;
        for (int offset = pOffset; offset < pEnd; )
        {
            final IPrimProps primProps = props.get(offset);

            // Run length starting at offset, capped at the remaining range. For example, props
            // A,A,A,B,A reported as runs of 3, 1 and 1 give pairs {3,0}, {1,1}, {1,0} and the
            // table A then B.
            final int count = props.getUniformCount(offset, pEnd - offset);
            // A zero count would never advance offset, and the loop would not end.
            assert(count > 0);

            Integer ix = primMap.get(primProps);
            if (ix == null)
            {
                ix = primMap.size();
                primMap.put(primProps, ix);
            }

            offsets.add(new int[]{count, ix.intValue()});
            
            // UVs are generated for the whole mesh if any face-type run's material has a texture.
            needsTexUV = needsTexUV || 
                   (isFaceType && needsTexUV(primProps));
            
            offset += count;
        }
        
        writeArray(writer, mesh.vertices);
        
        writeArray(writer, mesh.indices);
        
        // When one props entry covers many primitives, the slice is wrapped as UniformProps built
        // from that entry, so element generation sees the same props for every primitive.
        IPropsSrc meshProps = props.subset(pOffset, numProps);
        if (numProps != numPrims && !(meshProps instanceof UniformProps))
            meshProps = new UniformProps(meshProps.get(0));
        
        // Each result is null when that element kind is not needed or has no data, and
        // writeElements then writes only a false presence flag.
        ElementMesh<Point2d> diffUV = getUVElements(needsTexUV, elements, source, mesh, meshProps,
                numPrims);
        ElementMesh<Vector3d> normals = getElements(needsNormals(isFaceType), elements, Elements.NORMAL,
                Elements.NO_NORMAL, source, mesh, meshProps, numPrims);
        ElementMesh<Boolean> creases = getElements(needsCreases(isFaceType), elements, Elements.CREASE,
                null, source, mesh, meshProps, numPrims);
        ElementMesh<Elements.Orient> orients = getElements(needsOrients(isFaceType), elements, Elements.ORIENT,
                null, source, mesh, meshProps, numPrims);

        // Blocks are written in the fixed order UV, normals, creases, orientations; the reader
        // must consume them in the same order.
        writeElements(writer, mesh.indices, diffUV, (w, a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, normals, (w, a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, creases, (w, a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, orients, (w, a) -> writeArray(w, a));
        
        
        // The table size equals the number of distinct props objects, which may be fewer than the
        // number of runs.
        writer.writeInt(primMap.size());
        
        for (IPrimProps primProps : primMap.keySet())
            writeMeta(writer, mesh, primProps);

        /*
         * Like primMap, save well when the primProps are uniform.
         * 
         * Format:
         *    numProps: int
         *    for each run of uniform props:
         *        pCount: int
         *        primPropIndex: int
         */
        writer.writeInt(numProps);
        // Each run writes its count and then its table index. The counts add up to numProps.
        for (int[] offset : offsets)
        {
            for (int i : offset)
                writer.writeInt(i);
        }
        
        return pOffset + numProps;
    }

    /**
     * Defers the source lookup through a supplier, so the UV path can share the same generation
     * logic with its own lookup.
     */
    private static <ElemT> ElementMesh<ElemT> getElements(boolean relevant, ElementSources elements,
            Elements.ElemProp<ElemT> prop, IElemSource<ElemT> noElems, IPrimitive source, Mesh mesh,
            IPropsSrc props, int numPrims)
    {
        return getElements(relevant, elements, prop.type, ()->elements.get(prop), noElems,
                source, mesh, props, numPrims);
    }
    
    /**
     * Returns null when not relevant or when the source is the noElems marker. With a source
     * primitive, the whole mesh is generated from it using the first primitive's orientation and
     * first props entry. Otherwise values are generated per mesh primitive, which requires a face
     * mesh.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <ElemT> ElementMesh<ElemT> getElements(boolean relevant, ElementSources elements,
            Class<ElemT> elemType, Supplier<IElemSource<ElemT>> elemSupplier, IElemSource<ElemT> noElems,
            IPrimitive source, Mesh mesh, IPropsSrc props, int numPrims)
    {
        if (!relevant) return null;
        
        // Fetched before the branch because both generation paths need orientations.
        IElemSource<Elements.Orient> orients = elements.get(Elements.ORIENT);
        IElemSource<ElemT> elems = elemSupplier.get();
        if (elems == noElems) return null;
        
        if (source != null)
            return elems.generate(elemType, source, orients.getPrimElement(0), mesh, props.get(0));
        else
        {
            assert(isFaceType(mesh));
            // Unchecked cast of the mesh primitives to polygons; it relies on the mesh being a
            // triangle or quad mesh, as asserted above.
            return elems.generate(elemType, (List<? extends IPolygon>)(List)mesh.getPrimitives(), orients, props,
                    mesh.getNumVertsPerPrim(), false);
        }
    }

    /**
     * Texture coordinates for a whole mesh. When there is more than one UV set, or none, and no
     * source primitive, values are assembled per primitive from each material's own set. Otherwise
     * a single source is chosen and generated once.
     */
    private static ElementMesh<Point2d> getUVElements(boolean relevant, ElementSources elements,
            IPrimitive source, Mesh mesh, IPropsSrc props, int numPrims)
    {
        if (!relevant) return null;

        // Caches UV set names by material identity, so primitives sharing a material look up its
        // set only once.
        Map<IMaterial, String> uvSetCache = new IdentityHashMap<>();
        Function<IMaterial, String> getUVSet = mat -> 
            uvSetCache.computeIfAbsent(mat, (m) -> GeomWriter.getUVSet(m));

        // isUniformUV is true only for exactly one set, so zero sets also take this per-primitive
        // path.
        if (!elements.isUniformUV() && source == null)
        {
            // Holds one generated mesh per UV set name, so primitives whose materials use the same
            // set share one generation pass.
            Map<String, ElementMesh<Point2d>> channelUV = new ListMap<>();
            
            // Generates UVs for the whole mesh from the named set. A missing set maps to NO_UV,
            // which makes getElements return null.
            Function<String, ElementMesh<Point2d>> computeUV = (uvSetKey) -> 
                getElements(relevant, elements, Point2d.class, ()->{
                    IElemSource<Point2d> uvsrc = elements.uvsublists.get(uvSetKey);
                    if (uvsrc == null) return Elements.NO_UV;
                    else return uvsrc;
                }, Elements.NO_UV, source, mesh, props, numPrims);
            
            Point2d pnt2dOrigin = new Point2d(0,0);
            // One slot per index entry, filled in primitive order with vperprim values each.
            Point2d[] result = new Point2d[mesh.indices.length];
            Iterator<IPrimProps> propit = props.iterator();
            int vperprim = mesh.getNumVertsPerPrim();
            int voffset = 0;
            // For example, with two triangles where the first material uses set "a" and the second
            // has no material, slots 0 to 2 come from set "a" and slots 3 to 5 are the origin.
            for (int m = 0; m < numPrims; ++m)
            {
                IPrimProps prop = propit.next();
                String uvSet = getUVSet.apply(prop.getMaterial());
                if (uvSet != null)
                {
                    ElementMesh<Point2d> duv = channelUV.computeIfAbsent(uvSet, computeUV);
                    // A named set with no data falls back to the first available UV set.
                    if (duv == null && !elements.uvsublists.isEmpty())
                        duv = channelUV.computeIfAbsent(elements.uvsublists.keySet().iterator().next(),
                                computeUV);
                    if (duv != null)
                    {
                        for (int n = 0; n < vperprim; ++n)
                        {
                            // The value is read at the same flattened vertex position in the set's
                            // mesh, so each primitive keeps its own coordinates.
                            result[voffset] = duv.get(voffset);
                            voffset++;
                        }
                        continue;
                    }
                }
                
                // Write all origin coordinates
                for (int n = 0; n < vperprim; ++n)
                    result[voffset++] = pnt2dOrigin;
                
            }
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, result, vperprim);
        }
        else
        {
            Supplier<IElemSource<Point2d>> elemSupplier;
            // With exactly one set, that set is used whatever UV set name the material gives.
            if (elements.isUniformUV())
                elemSupplier = ()->{
                    return elements.getUniformUV();
                };
            else
            {
                // Reached only for a source primitive. The first props entry's material picks the
                // set, and a material without a set yields no UVs.
                elemSupplier = ()->{
                    IPrimProps pprops = props.get(0);
                    String uvSetName = getUVSet.apply(pprops.getMaterial());
                    if (uvSetName == null) return Elements.NO_UV;
                    return elements.getUV(uvSetName);
                };
            }
            
            return getElements(relevant, elements, Point2d.class, elemSupplier, Elements.NO_UV,
                    source, mesh, props, numPrims);
        }
    }
    
    private static boolean isFaceType(Mesh mesh)
    {
        return (mesh.primtype == 3 || mesh.primtype == 2);
    }
    
    /**
     * All three element kinds are needed only for face meshes. Polygon records pass true directly.
     */
    private static boolean needsNormals(boolean isFaceType)
    {
        return isFaceType;
    }

    private static boolean needsCreases(boolean isFaceType)
    {
        return isFaceType;
    }

    private static boolean needsOrients(boolean isFaceType)
    {
        return isFaceType;
    }
    
    /**
     * True only when there is a material and its attributes report a texture.
     */
    private static boolean needsTexUV(IPrimProps props)
    {
        IMaterial mat = props.getMaterial();
        if (mat == null) return false;
        
        return mat.getAttributes().hasTexture();
    }
    
    /**
     * Element block layout: presence boolean, then for a present block the mapping ordinal, the
     * value array written by elemWriter, a boolean saying whether indices follow, and those
     * indices when the flag is true.
     */
    private static <T> void writeElements(ObjectOutput writer, int[] geomIndices,
            ElementMesh<T> mesh, ThrowableBiConsumer<DataOutput, T[]> elemWriter)
    throws IOException
    {
        writer.writeBoolean(mesh != null);
        if (mesh == null) return;
        
        ElemMapping nmapping;
        // Any mapping other than the three listed is written as EM_NONE.
        switch (mesh.mapping)
        {
        case ALL_SAME:
            nmapping = ElemMapping.EM_ALL_SAME;
            break;
            
        case PER_PRIM:
            nmapping = ElemMapping.EM_PER_FACE;
            break;
            
        case PER_PRIM_VERTEX:
            nmapping = ElemMapping.EM_PER_INDEX;
            break;
            
        default:
            nmapping = ElemMapping.EM_NONE;
        }
        
        writer.writeInt(nmapping.ordinal());
        elemWriter.accept(writer, mesh.elements);
        
        // Compared by reference, not content. Indices are written only when the element mesh holds
        // a different array object from the geometry, so an array with identical contents is still
        // written in full.
        final boolean writeIndices = (geomIndices != mesh.indices);
        writer.writeBoolean(writeIndices);
        if (writeIndices) writeArray(writer, mesh.indices);
    }
    
    /**
     * Head of point, segment and line-strip records: tag, then meta.
     */
    private static void beginGeom(ObjectOutput writer, IGeom geom, int type, IPrimProps props)
    throws IOException
    {
        writer.writeInt(type);
        writeMeta(writer, geom, props);
    }
    
    /**
     * Meta layout: color as four floats, material object, edge width, edge stipple, point size,
     * options.
     */
    private static void writeMeta(ObjectOutput writer, IGeom geom, IPrimProps props)
    throws IOException
    {
        Color color = props.getColor();
        IMaterial mat = props.getMaterial();
        // Without an explicit color, the material's diffuse color with opacity is used.
        if (color == null && mat != null) color = mat.getAttributes().getDiffuseColorWithOpacity();
        // write below calls color.getComponents, so color must be non-null by this point.
        assert(color != null || mat != null) : "Either a material or a color must be specified.";
        
        write(writer, color);
        writer.writeObject(mat);
        
        writer.writeFloat((float)props.getEdgeWidth());
        writer.writeInt(props.getEdgeStipple());
        
        writer.writeFloat((float)props.getPointSize());

        // The material's one-sided bit is ORed into the props options, so either source can turn
        // it on.
        int options = props.getOptions();
        if (props.getMaterial() != null &&
                (props.getMaterial().getAttributes().getOptions() & IMatAttrs.OPT_ONESIDED) != 0)
            options |= IMatAttrs.OPT_ONESIDED;
        writer.writeInt(options);
    }
    
    /**
     * Writes four floats: the color's components in its own color space followed by alpha. For an
     * sRGB Color each value lies in 0 to 1.
     */
    private static void write(DataOutput writer, Color color)
    throws IOException
    {
        float[] comps = new float[4];
        color.getComponents(comps);
        
        writer.writeFloat(comps[0]);
        writer.writeFloat(comps[1]);
        writer.writeFloat(comps[2]);
        writer.writeFloat(comps[3]);
    }
    
    private static void writeTuple3dList(DataOutput writer, List<? extends Tuple3d> points)
    throws IOException
    {
        writeList(writer, GeomWriter::writeTuple3d, points);
    }
    
    /**
     * Count-prefixed, unlike the write overload below, whose callers write a fixed number of
     * points.
     */
    private static void writeArray(DataOutput writer, Tuple3d...points)
    throws IOException
    {
        writeArray(writer, GeomWriter::writeTuple3d, points);
    }
    
    /**
     * No count prefix; used where the record tag fixes the number of points.
     */
    private static void write(DataOutput writer, Tuple3d...points)
    throws IOException
    {
        for (Tuple3d t : points)
            writeTuple3d(writer, t);
    }
    
    /**
     * Coordinates are narrowed from double to float, so precision beyond float is dropped.
     */
    private static void writeTuple3d(DataOutput writer, Tuple3d t)
    throws IOException
    {
        writer.writeFloat((float)t.x);
        writer.writeFloat((float)t.y);
        writer.writeFloat((float)t.z);
    }
    
    private static void writeTuple2dList(DataOutput writer, List<? extends Tuple2d> tcoords)
    throws IOException
    {
        writeList(writer, GeomWriter::writeTuple2d, tcoords);
    }

    private static void writeTuple2d(DataOutput writer, Tuple2d p)
    throws IOException
    {
        writer.writeFloat((float)p.x);
        writer.writeFloat((float)p.y);
    }

    /**
     * Delegates to the list form so arrays and lists share one layout: count, then x and y per
     * entry.
     */
    private static void writeArray(DataOutput writer, Tuple2d...tcoords)
    throws IOException
    {
        writeTuple2dList(writer, Arrays.asList(tcoords));
    }
    
    /**
     * Count first, then each value, matching the other array and list layouts.
     */
    private static void writeArray(DataOutput writer, int...vals)
    throws IOException
    {
        writer.writeInt(vals.length);
        for (int v : vals)
            writer.writeInt(v);
    }
    
    private static void writeBooleanList(DataOutput writer, List<Boolean> values)
    throws IOException
    {
        // The bound writer::writeBoolean takes one argument, so this resolves to the
        // ThrowableConsumer overload of writeList.
        writeList(writer, writer::writeBoolean, values);
    }
    
    private static void writeArray(DataOutput writer, Boolean...vals)
    throws IOException
    {
        writeArray(writer, writer::writeBoolean, vals);
    }

    private static void writeOrientList(DataOutput writer, List<Elements.Orient> orients)
    throws IOException
    {
        writeList(writer, GeomWriter::writeOrient, orients);
    }

    private static void writeArray(DataOutput writer, Elements.Orient...orients)
    throws IOException
    {
        writeArray(writer, GeomWriter::writeOrient, orients);
    }

    /**
     * One boolean per orientation: true for CCW, false for any other value.
     */
    private static void writeOrient(DataOutput writer, Elements.Orient orient)
    throws IOException
    {
        writer.writeBoolean(orient == Elements.Orient.CCW);
    }
    
    /**
     * Functional interfaces whose accept may throw IOException, which the java.util.function types
     * do not allow.
     */
    private interface ThrowableConsumer<T>
    {
        public void accept(T value) throws IOException;
    }
    
    private interface ThrowableBiConsumer<T, U>
    {
        public void accept(T t, U u) throws IOException;
    }

    /**
     * Every list and array helper writes the element count before the elements, so a reader can
     * size its buffers first.
     */
    private static <T> void writeList(DataOutput writer,
            ThrowableConsumer<T> vwriter, List<T> values)
    throws IOException
    {
        writer.writeInt(values.size());
        for (T v : values) vwriter.accept(v);
    }

    private static <T> void writeList(DataOutput writer,
            ThrowableBiConsumer<DataOutput, T> vwriter, List<T> values)
    throws IOException
    {
        writer.writeInt(values.size());
        for (T v : values) vwriter.accept(writer, v);
    }
    
    private static <T> void writeArray(DataOutput writer,
            ThrowableConsumer<T> vwriter, T... vals)
    throws IOException
    {
        writer.writeInt(vals.length);
        for (T v : vals)
            vwriter.accept(v);
    }

    private static <T> void writeArray(DataOutput writer,
            ThrowableBiConsumer<DataOutput, T> vwriter, T... vals)
    throws IOException
    {
        writer.writeInt(vals.length);
        for (T v : vals)
            vwriter.accept(writer, v);
    }
    
    /**
     * Per-primitive element data limited to a range of primitives. Fixed element kinds sit in
     * sublists and named UV sets in uvsublists, both sliced by the same range.
     */
    private static class ElementSources
    {
        public final Map<Elements.ElemProp<?>, IElemSource<?>> sublists = new HashMap<>();
        public final Map<String, IElemSource<Point2d>> uvsublists;
        
        /**
         * Top-level sources cover the first numPrims primitives of each property in the set.
         */
        public ElementSources(IPropertySet elements, int numPrims)
        {
            for (Elements.ElemProp<?> el : Elements.FIXED)
            {
                IElemSource<?> subset = elements.get(el).subset(0, numPrims);
                sublists.put(el, subset);
            }
            uvsublists = new ListMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry : elements.get(Elements.UV).entrySet())
                uvsublists.put(entry.getKey(), entry.getValue().subset(0, numPrims));
        }
        
        /**
         * Slices relative to the parent. For example, a parent covering 5 primitives with begin 2
         * and length 3 gives the parent's last three.
         */
        public ElementSources(ElementSources parent, int begin, int length)
        {
            for (Elements.ElemProp<?> el : Elements.FIXED)
            {
                IElemSource<?> subset = parent.sublists.get(el).subset(begin, length);
                sublists.put(el, subset);
            }
            
            uvsublists = new ListMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry : parent.uvsublists.entrySet())
                uvsublists.put(entry.getKey(), entry.getValue().subset(begin, length));
        }
        
        public ElementSources sublist(int begin, int length)
        {
            return new ElementSources(this, begin, length);
        }
        
        /**
         * True only for exactly one UV set. Zero sets count as non-uniform.
         */
        public boolean isUniformUV() { return uvsublists.size() == 1; }
        
        /**
         * A name with no data logs at FINE and falls back to the first set, or NO_UV when there
         * are none.
         */
        public IElemSource<Point2d> getUV(String uvSet)
        {
            IElemSource<Point2d> result = uvsublists.get(uvSet);
            if (result == null)
            {
                LOGGER.log(Level.FINE, "Could not find uv set: " + uvSet);
                result = getFirstUV();
            }
            return result;
        }
        
        /**
         * Returns the single set when there is exactly one, otherwise NO_UV.
         */
        public IElemSource<Point2d> getUniformUV()
        {
            return (uvsublists.size() == 1) ? uvsublists.values().iterator().next() :
                Elements.NO_UV;
        }
        
        public IElemSource<Point2d> getFirstUV()
        {
            return !uvsublists.isEmpty() ? uvsublists.values().iterator().next() :
                Elements.NO_UV;
        }
        
        /**
         * The cast relies on each entry having been stored under its own ElemProp by the
         * constructors.
         */
        @SuppressWarnings("unchecked")
        public <T> IElemSource<T> get(Elements.ElemProp<T> prop)
        {
            return (IElemSource<T>)sublists.get(prop);
        }
    }

    /**
     * A material is written as its attributes object alone.
     */
    public static void write(ObjectOutput writer, IMaterial mat)
    throws IOException
    {
        writer.writeObject(mat.getAttributes());
    }
    
    /**
     * Channels are written in a fixed order that a reader must follow exactly. Bump, normal and
     * parallax write a texture with no channel color, and shininess adds a scalar and a texture
     * after the specular channel. The workflow value and options come last.
     */
    public static void write(ObjectOutput writer, IMatAttrs attrs)
    throws IOException
    {
        writeChannel(writer, attrs, MatChannel.AMBIENT);
        
        writeTexture(writer, attrs, MatChannel.BUMP);
        writer.writeFloat(attrs.get(IMatAttrs.BUMP_SCALE).floatValue());
        
        writeChannel(writer, attrs, MatChannel.DIFFUSE);
        
        writeChannel(writer, attrs, MatChannel.EMISSIVE);
        
        writeTexture(writer, attrs, MatChannel.NORMAL);
        
        writeChannel(writer, attrs, MatChannel.OPACITY);

        writeChannel(writer, attrs, MatChannel.REFLECTION);
        
        writeChannel(writer, attrs, MatChannel.SPECULAR);
        writer.writeFloat(attrs.get(IMatAttrs.SHININESS).floatValue());
        writeTexture(writer, attrs, MatChannel.SHININESS);
        
        writeChannel(writer, attrs, MatChannel.ROUGHNESS);
        writeChannel(writer, attrs, MatChannel.GLOSSINESS);
        writeChannel(writer, attrs, MatChannel.METALLIC);
        writeChannel(writer, attrs, MatChannel.AMBIENT_OCCLUSION);
        
        writeTexture(writer, attrs, MatChannel.PARALLAX);
        writer.writeFloat(attrs.get(IMatAttrs.PARALLAX_SCALE).floatValue());

        writer.writeInt(attrs.getWorkflow().getValue());
        
        writer.writeInt(attrs.getOptions());
    }
    
    /**
     * Channel layout: color as four floats, texture object, fade as a float, redirect as its
     * native id.
     */
    private static void writeChannel(ObjectOutput stream, IMatAttrs attrs, 
            MatChannel chnl)
    throws IOException
    {
        write(stream, attrs.getColor(chnl));
        writeTexture(stream, attrs, chnl);
        stream.writeFloat((float)attrs.getFade(chnl));
        stream.writeInt(attrs.getRedirect(chnl).nativeId);
    }
    
    private static void writeTexture(ObjectOutput stream, IMatAttrs attrs,
            MatChannel chnl)
    throws IOException
    {
        stream.writeObject(attrs.getTexture(chnl));
    }
    
    /**
     * A texture without an image is written as a single null object. Otherwise the image object,
     * mode and wrap ordinals follow, plus a border color only when the wrap mode requires one.
     */
    public static void write(ObjectOutput stream, Texture tex)
    throws IOException
    {
        if (tex.image == null)
            stream.writeObject(null);
        else
        {
            stream.writeObject(tex.image);
            stream.writeInt(tex.mode.ordinal());
            stream.writeInt(tex.wrap.ordinal());
            if (tex.wrap.requiresBorderColor)
                write(stream, tex.borderColor);
        }
    }
}
