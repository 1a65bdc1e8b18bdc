/*
 * Writes small geometry trees through GeomWriter into an in-memory object stream and reads the
 * result back field by field, checking the layout the tests expect. Each test builds a tree with
 * node() and gives props by primitive index with list(IPrimProps...). It writes through write()
 * and then reads the records in tree order: first the root's geometry, then each child in turn.
 * The reading helpers meta, polyElements, meshElements and meshHead each consume one fixed part of
 * a record, so they must be called in the exact order the record lays them out. One wrong count
 * shifts every later read.
 */
package melvotra.scene3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.Transform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.image.TestImage;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

class GeomWriterTest
{
    /**
     * An empty property set. Nodes that get it carry no UVs or normals, so their element lists
     * come back empty or absent.
     */
    static final IPropertySet NO_ELEMS = new PropertySet();
    /**
     * Shared corner points; O, X and Y form the unit right triangle that most shapes below are
     * built from.
     */
    static final Point3d O = new Point3d(0, 0, 0), X = new Point3d(1, 0, 0), Y = new Point3d(0, 1, 0);
    /**
     * A one-pixel image repeated over UV set uv1. The face elements in writesTheElementsOfFaces
     * use the same set name.
     */
    final Texture tex = Texture.repeated(new TestImage("/t.png", 1, 1, 0xFF0000FF), "uv1");

    /**
     * Serializable so it can be written into the stream. It has no equals of its own, and a copy
     * read back is a new object, so meta compares attributes rather than materials.
     */
    static class Mat implements IMaterial, Serializable
    {
        private static final long serialVersionUID = 1L;
        final MatAttrs attrs;

        Mat(MatAttrs attrs) { this.attrs = attrs; }

        @Override
        public IMatAttrs getAttributes() { return attrs; }
    }

    /**
     * Builds a transform from a row-major 4x4 matrix, with the scale on the diagonal and the move
     * in the last column. For example, scaleMove(1, 1, -1, 0, 0, 0) mirrors z, and scaleMove(1, 1,
     * 1, 10, 0, 0) moves by 10 along x.
     */
    static ITransform scaleMove(double sx, double sy, double sz, double x, double y, double z)
    {
        return new Transform(new Matrix4d(sx, 0, 0, x, 0, sy, 0, y, 0, 0, sz, z, 0, 0, 0, 1));
    }

    /**
     * A node with a fixed transform, geometry, elements and children. The tests expect the
     * children's records in the order the children are given here.
     */
    static IGeomNode node(ITransform xform, IGeom geom, IPropertySet elems, IGeomNode... children)
    {
        return new IGeomNode()
        {
            @Override public ITransform getLocalTransform() { return xform; }
            @Override public IGeom getLocalGeom() { return geom; }
            @Override public IPropertySet getLocalElements() { return elems; }
            @Override public Iterable<IGeomNode> getChildren() { return Arrays.asList(children); }
        };
    }

    /**
     * Edge width 2, stipple 0xFF and point size 3 are the values meta checks on every record.
     * Where a material sets options, the options read back come from the material instead of this
     * 0.
     */
    static IPrimProps props(Color color, IMaterial mat)
    {
        return new IPrimProps()
        {
            @Override public IMaterial getMaterial() { return mat; }
            @Override public Color getColor() { return color; }
            @Override public double getEdgeWidth() { return 2; }
            @Override public int getEdgeStipple() { return 0xFF; }
            @Override public double getPointSize() { return 3; }
            @Override public int getOptions() { return 0; }
        };
    }

    /** Props by primitive index, as a caller gives them. */
    static IPropsSrc list(IPrimProps... props)
    {
        // Reports a uniform run of one at every offset, so no two primitives are declared to share
        // props. subset copies the slice from offset up to offset + count.
        return new IPropsSrc()
        {
            @Override public IPrimProps get(int ix) { return props[ix]; }
            @Override public int getUniformCount(int offset, int max) { return 1; }
            @Override public IPropsSrc subset(int offset, int count) { return list(Arrays.copyOfRange(props, offset, offset + count)); }
            @Override public Iterator<IPrimProps> iterator() { return Arrays.asList(props).iterator(); }
        };
    }

    /**
     * Passes 0.1 for both error values, then reopens the bytes for reading. The stream is expected
     * to open with four ints, all zero, which are consumed here so each test starts at its first
     * record.
     */
    static ObjectInputStream write(IGeomNode root, IPropsSrc props) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        GeomWriter.write(out, root, props, 0.1, 0.1);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < 4; i++) assertEquals(0, in.readInt());
        return in;
    }

    static float[] floats(ObjectInputStream in, int n) throws IOException
    {
        float[] f = new float[n];
        for (int i = 0; i < n; i++) f[i] = in.readFloat();
        return f;
    }

    /**
     * Reads a count, then count times size floats. For example, a count of 3 with size 3 reads
     * nine floats, which are three points.
     */
    static float[] list(ObjectInputStream in, int size) throws IOException
    {
        return floats(in, in.readInt() * size);
    }

    /** Reads a record's metadata; returns its colour, and checks its material and options. */
    static Color meta(ObjectInputStream in, IMaterial mat, int options) throws Exception
    {
        // The colour comes first as four floats (red, green, blue, alpha), each in 0..1, which the
        // float Color constructor below takes directly.
        float[] c = floats(in, 4);
        Object readMat = in.readObject();
        // A null material on either side stands for null attributes, so a record without a
        // material matches a null mat.
        assertEquals(mat == null ? null : mat.getAttributes(), readMat == null ? null : ((IMaterial) readMat).getAttributes());
        // Edge width and point size are read as floats and the stipple as an int. All three must
        // match the fixed values from props.
        assertArrayEquals(new float[] { 2, 0xFF, 3 }, new float[] { in.readFloat(), in.readInt(), in.readFloat() });
        assertEquals(options, in.readInt());
        return new Color(c[0], c[1], c[2], c[3]);
    }

    /** Reads a polygon's elements: its UVs, normals, creases and orientation. */
    static float[][] polyElements(ObjectInputStream in) throws IOException
    {
        // UVs are read as pairs and normals as triples. The third slot is filled below, once the
        // creases have been read.
        float[][] elems = { list(in, 2), list(in, 3), null };
        int creases = in.readInt();
        // Every crease flag is expected to be false for the shapes these tests build.
        for (int i = 0; i < creases; i++) assertFalse(in.readBoolean());
        // The orientation, as 1 or 0: 1 for counter-clockwise, and 0 once a mirroring transform
        // has turned the face clockwise.
        elems[2] = new float[] { in.readBoolean() ? 1 : 0 };
        return elems;
    }

    /** Reads one element block of a mesh; returns its elements' floats, or null when absent. */
    static float[] meshElements(ObjectInputStream in, int size) throws IOException
    {
        // A false flag means the block is absent, and nothing more of it follows in the stream.
        if (!in.readBoolean()) return null;
        assertEquals(2, in.readInt()); // all the same
        // Size 0 marks a block holding an int and a flag, which come back as two floats, such as 1
        // and 0. Any other size reads a counted list with that many floats per entry.
        float[] elems = (size == 0) ? new float[] { in.readInt(), in.readBoolean() ? 1 : 0 } : list(in, size);
        // An optional trailing float array is read and dropped, so the next read stays aligned.
        if (in.readBoolean()) floats(in, in.readInt());
        return elems;
    }

    /**
     * Reads the start of a mesh record and checks its primitive type, vertices and indices.
     */
    static void meshHead(ObjectInputStream in, int primType, float[] verts, int... indices) throws IOException
    {
        // Every mesh record is expected to start with 7. The flag after it is false here; it is
        // true only for the triangulated face in writesCallersShapes.
        assertEquals(7, in.readInt());
        assertFalse(in.readBoolean());
        // In these tests, 4 is expected for triangle meshes and 3 for segment meshes.
        assertEquals(primType, in.readInt());
        assertArrayEquals(verts, list(in, 3));
        // The indices come as a count followed by that many ints, compared as a whole.
        int[] read = new int[in.readInt()];
        for (int i = 0; i < read.length; i++) read[i] = in.readInt();
        assertArrayEquals(indices, read);
    }

    @Test
    void writesTheTreeInTheWholeTreesCoordinates() throws Exception
    {
        // The diffuse colour is green and the opacity colour is 51, 51, 51. Because the byMat
        // props give no colour of their own, the mesh's colour is expected to come back green with
        // alpha 51.
        Mat mat = new Mat(new MatAttrs(IMatAttrs.DIFFUSE_COLOR, Color.GREEN, IMatAttrs.OPACITY_COLOR, new Color(51, 51, 51)));
        // Two triangles over the four corners of the unit square. Seven props are needed below
        // because the mesh counts as two primitives after the five single shapes.
        Mesh mesh = new Mesh(2, new Point3d[] { O, X, Y, new Point3d(1, 1, 0) }, new int[] { 0, 1, 2, 1, 3, 2 }, 0);
        // The root moves everything by 10 along x, so every child's points come back with x raised
        // by 10.
        IGeomNode root = node(scaleMove(1, 1, 1, 10, 0, 0), new Point(new Point3d(1, 2, 3)), NO_ELEMS,
                node(scaleMove(1, 1, 1, 0, 5, 0), new LineSeg(O, X), NO_ELEMS),
                node(TransformUtil.IDENTITY, new PolyLine(O, X, Y), NO_ELEMS),
                node(TransformUtil.IDENTITY, new Triangle(O, X, Y), NO_ELEMS),
                node(TransformUtil.IDENTITY, new Quad(O, X, new Point3d(1, 1, 0), Y), NO_ELEMS),
                node(TransformUtil.IDENTITY, mesh, NO_ELEMS));
        // Props go by primitive index in tree order: the five single shapes in red, then both mesh
        // triangles taking their look from the material.
        IPrimProps red = props(Color.RED, null), byMat = props(null, mat);
        ObjectInputStream in = write(root, list(red, red, red, red, red, byMat, byMat));

        // Point record, type 1: the point (1, 2, 3), moved by the root, becomes (11, 2, 3).
        assertEquals(1, in.readInt());
        assertEquals(Color.RED, meta(in, null, 0));
        assertArrayEquals(new float[] { 11, 2, 3 }, floats(in, 3));
        // Line segment record, type 3. Its own move of 5 along y adds to the root's 10 along x, so
        // O and X become (10, 5, 0) and (11, 5, 0).
        assertEquals(3, in.readInt());
        meta(in, null, 0);
        assertArrayEquals(new float[] { 10, 5, 0, 11, 5, 0 }, floats(in, 6));
        // Polyline record, type 2, whose points come as a counted list.
        assertEquals(2, in.readInt());
        meta(in, null, 0);
        assertArrayEquals(new float[] { 10, 0, 0, 11, 0, 0, 10, 1, 0 }, list(in, 3));
        // Triangle record, type 4. Its elements come before its metadata and points.
        assertEquals(4, in.readInt());
        float[][] elems = polyElements(in);
        assertEquals(0, elems[0].length + elems[1].length);
        assertEquals(1, elems[2][0]); // counter-clockwise
        meta(in, null, 0);
        assertArrayEquals(new float[] { 10, 0, 0, 11, 0, 0, 10, 1, 0 }, floats(in, 9));
        // Quad record, type 5, with four points after its elements and metadata.
        assertEquals(5, in.readInt());
        polyElements(in);
        meta(in, null, 0);
        assertArrayEquals(new float[] { 10, 0, 0, 11, 0, 0, 11, 1, 0, 10, 1, 0 }, floats(in, 12));

        // The mesh's four vertices, moved by 10 along x, with the indices unchanged.
        meshHead(in, 4, new float[] { 10, 0, 0, 11, 0, 0, 10, 1, 0, 11, 1, 0 }, 0, 1, 2, 1, 3, 2);
        // There are no UVs or normals, because of NO_ELEMS. The two blocks after them are of the
        // int-and-flag kind.
        assertNull(meshElements(in, 2));
        assertNull(meshElements(in, 3));
        assertArrayEquals(new float[] { 1, 0 }, meshElements(in, 0));
        assertArrayEquals(new float[] { 1, 1 }, meshElements(in, 0));
        // A 1 comes before the metadata in every mesh record here.
        assertEquals(1, in.readInt());
        // Green comes from the diffuse colour and alpha 51 from the opacity colour.
        assertEquals(new Color(0, 255, 0, 51), meta(in, mat, 0));
        assertArrayEquals(new int[] { 2, 1, 0, 1, 0 }, new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt() });
        // A 0 after the last record ends the stream.
        assertEquals(0, in.readInt());
    }

    @Test
    void writesTheElementsOfFaces() throws Exception
    {
        // The material sets the one-sided option, which meta then expects in place of the props'
        // 0.
        Mat textured = new Mat(new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE, tex, IMatAttrs.OPTIONS, IMatAttrs.OPT_ONESIDED));
        Mat plain = new Mat(new MatAttrs());
        // Uniform elements: one UV for set uv1 and one normal (0, 0, 1), given to both the root
        // triangle and the mesh.
        IPropertySet elems = new PropertySet(Elements.UV, Map.of("uv1", Elements.uniform(new Point2d(0.5, 0.25))),
                Elements.NORMAL, Elements.uniform(new Vector3d(0, 0, 1)));
        Mesh mesh = new Mesh(2, new Point3d[] { O, X, Y }, new int[] { 0, 1, 2 }, 0);
        // The root mirrors z, which is expected to flip the normal to (0, 0, -1) and turn the
        // triangle clockwise. The mesh child is under the same mirror.
        IGeomNode root = node(scaleMove(1, 1, -1, 0, 0, 0), new Triangle(O, X, Y), elems,
                node(TransformUtil.IDENTITY, mesh, elems),
                node(TransformUtil.IDENTITY, new Triangle(O, X, Y), NO_ELEMS));
        // Props: the root triangle and the mesh's single triangle are textured, and the last
        // triangle is red.
        ObjectInputStream in = write(root, list(props(null, textured), props(null, textured), props(Color.RED, plain)));

        assertEquals(4, in.readInt());
        float[][] polyElems = polyElements(in);
        assertArrayEquals(new float[] { 0.5f, 0.25f }, polyElems[0]);
        // The normal, flipped by the mirror.
        assertArrayEquals(new float[] { 0, 0, -1 }, polyElems[1]);
        assertEquals(0, polyElems[2][0]); // mirrored: clockwise
        meta(in, textured, IMatAttrs.OPT_ONESIDED);
        floats(in, 9);

        // Mirroring z leaves these points unchanged, since they all lie at z 0.
        meshHead(in, 4, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, 0, 1, 2);
        assertArrayEquals(new float[] { 0.5f, 0.25f }, meshElements(in, 2));
        assertArrayEquals(new float[] { 0, 0, -1 }, meshElements(in, 3));
        meshElements(in, 0);
        assertArrayEquals(new float[] { 1, 0 }, meshElements(in, 0));
        assertEquals(1, in.readInt());
        meta(in, textured, IMatAttrs.OPT_ONESIDED);
        floats(in, 3);

        // The last triangle has no elements, so its UV list is empty.
        assertEquals(4, in.readInt());
        assertEquals(0, polyElements(in)[0].length);
    }

    @Test
    void writesCallersShapes() throws Exception
    {
        // An outer square of side 4 and an inner triangle, which give a polygon with two loops.
        Point3d[][] loops = { { O, new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) }, { X, Y, new Point3d(1, 1, 0) } };
        // Each of these shapes returns itself from transform, so under the identity transforms
        // their points come back as given.
        IPolygon poly = new IPolygon()
        {
            @Override public IGeom transform(TransformInfo ti, int flags) { return this; }
            @Override public int getNumLoops() { return 2; }
            @Override public int getNumPoints(int loop) { return loops[loop].length; }
            @Override public Point3d getPoint(int loop, int i) { return loops[loop][i]; }
        };
        IPlanarFace planar = new IPlanarFace()
        {
            @Override public IGeom transform(TransformInfo ti, int flags) { return this; }
            @Override public int getNumPrims(int mask) { return 1; }
            @Override public IPolygon toPoly(double curveError) { return poly; }
        };
        ICurve curve = new ICurve()
        {
            @Override public IGeom transform(TransformInfo ti, int flags) { return this; }
            @Override public int getNumPrims(int mask) { return 1; }
            @Override public Mesh getSegments(double curveError) { return new Mesh(1, new Point3d[] { O, X, Y }, new int[] { 0, 1, 1, 2 }, 0); }
        };
        // The mesh this face builds is expected back with its smooth-normals flag set, unlike the
        // curve's mesh.
        IFace face = new IFace()
        {
            @Override public IGeom transform(TransformInfo ti, int flags) { return this; }
            @Override public int getNumPrims(int mask) { return 1; }
            @Override public Mesh triangulate(double faceError) { return new Mesh(2, new Point3d[] { O, X, Y }, new int[] { 0, 1, 2 }, 2); }
        };
        // A compound that explodes into a point and a segment. Each part takes its own primitive
        // index, hence the blue and green props.
        IGeom compound = new IGeom()
        {
            @Override public IGeom transform(TransformInfo ti, int flags) { return this; }
            @Override public int getNumPrims(int mask) { return 2; }
            @Override public boolean canExplode() { return true; }
            @Override public <C extends Collection<? super IGeom>> C explode(C parts)
            {
                parts.addAll(List.of(new Point(O), new LineSeg(O, X)));
                return parts;
            }
        };
        IGeomNode root = node(TransformUtil.IDENTITY, planar, NO_ELEMS, node(TransformUtil.IDENTITY, curve, NO_ELEMS),
                node(TransformUtil.IDENTITY, face, NO_ELEMS), node(TransformUtil.IDENTITY, compound, NO_ELEMS));
        IPrimProps red = props(Color.RED, null);
        // Three red props for the planar face, the curve and the face, then blue and green for the
        // two exploded parts.
        ObjectInputStream in = write(root, list(red, red, red, props(Color.BLUE, null), props(Color.GREEN, null)));

        // Polygon record, type 6: elements and metadata, then the loop count 2, then each loop as
        // a counted point list.
        assertEquals(6, in.readInt());
        polyElements(in);
        meta(in, null, 0);
        assertEquals(2, in.readInt());
        assertArrayEquals(new float[] { 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 4, 0 }, list(in, 3));
        assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0, 1, 1, 0 }, list(in, 3));

        // The curve's segments come back as a type 3 mesh with the index pairs 0, 1 and 1, 2.
        meshHead(in, 3, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, 0, 1, 1, 2);
        for (int i = 0; i < 4; i++) assertNull(meshElements(in, 3));
        assertEquals(1, in.readInt());
        meta(in, null, 0);
        // Three ints close the curve's record and are checked as a whole.
        assertArrayEquals(new int[] { 1, 1, 0 }, new int[] { in.readInt(), in.readInt(), in.readInt() });

        // The triangulated face: the vertices and the counted float array after them are skipped.
        assertEquals(7, in.readInt());
        assertTrue(in.readBoolean()); // smooth normals
        assertEquals(4, in.readInt());
        list(in, 3);
        floats(in, in.readInt());
        assertNull(meshElements(in, 2));
        assertNull(meshElements(in, 3));
        assertNotNull(meshElements(in, 0));
        assertNotNull(meshElements(in, 0));
        assertEquals(1, in.readInt());
        meta(in, null, 0);
        assertArrayEquals(new int[] { 1, 1, 0 }, new int[] { in.readInt(), in.readInt(), in.readInt() });

        // The exploded point and segment come back as separate records, each with its own colour.
        assertEquals(1, in.readInt());
        assertEquals(Color.BLUE, meta(in, null, 0));
        floats(in, 3);
        assertEquals(3, in.readInt());
        assertEquals(Color.GREEN, meta(in, null, 0));
        floats(in, 6);
        assertEquals(0, in.readInt());
    }

    @Test
    void writesMaterialsAndTextures() throws Exception
    {
        // Ambient is redirected to the diffuse channel, with a diffuse texture, bump scale 2, the
        // metallic workflow and options 6.
        MatAttrs attrs = new MatAttrs(IMatAttrs.AMBIENT_REDIRECT, MatChannel.DIFFUSE, IMatAttrs.DIFFUSE_TEXTURE, tex,
                IMatAttrs.BUMP_SCALE, 2.0, IMatAttrs.WORKFLOW, IMatAttrs.Workflow.METALLIC, IMatAttrs.OPTIONS, 6);
        // Same image and UV set, but with a border wrap, which requires a border colour.
        Texture border = new Texture(tex.image, "uv1", Texture.Mode.MODULATE, Texture.Wrap.BORDER, Color.YELLOW);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Attributes and textures are written outside any tree, so no leading zero ints come
        // before them.
        GeomWriter.write(out, attrs);
        GeomWriter.write(out, tex);
        GeomWriter.write(out, border);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        // Ambient channel: a 0.2 grey colour, no texture and a float of 1. It then carries the
        // diffuse channel's native id, from the redirect.
        assertArrayEquals(new Color(.2f, .2f, .2f).getRGBComponents(null), floats(in, 4));
        assertNull(in.readObject());
        assertEquals(1, in.readFloat());
        assertEquals(MatChannel.DIFFUSE.nativeId, in.readInt());
        // The bump channel holds only a null texture and the scale 2.
        assertNull(in.readObject()); // bump
        assertEquals(2, in.readFloat());
        // Diffuse channel: a white colour, the texture, a float and its own id.
        assertArrayEquals(Color.WHITE.getRGBComponents(null), floats(in, 4));
        assertEquals(tex, in.readObject());
        in.readFloat();
        assertEquals(MatChannel.DIFFUSE.nativeId, in.readInt());
        // At i == 1 only a null texture is read; each other pass reads a colour, a texture, a
        // float and an id.
        for (int i = 0; i < 4; i++) // emissive, normal, opacity, reflection, specular
            if (i == 1) assertNull(in.readObject()); else { floats(in, 4); in.readObject(); in.readFloat(); in.readInt(); }
        // Specular is read like the others and carries its own id.
        floats(in, 4); in.readObject(); in.readFloat();
        assertEquals(MatChannel.SPECULAR.nativeId, in.readInt());
        assertEquals(0, in.readFloat()); // shininess
        assertNull(in.readObject());
        // The next four channels, in this order, each end with their own native id.
        for (MatChannel chnl : new MatChannel[] { MatChannel.ROUGHNESS, MatChannel.GLOSSINESS, MatChannel.METALLIC, MatChannel.AMBIENT_OCCLUSION }) {
            floats(in, 4); in.readObject(); in.readFloat();
            assertEquals(chnl.nativeId, in.readInt());
        }
        // A null texture, 0.05, 1 and then the options 6 close the attributes.
        assertNull(in.readObject());
        assertEquals(0.05f, in.readFloat());
        assertEquals(1, in.readInt());
        assertEquals(6, in.readInt());

        // The image comes back as a new object, so only its file name is compared.
        assertEquals(tex.image.getFilename(), ((TestImage) in.readObject()).getFilename());
        // The repeating texture writes 0, 0 and no colour.
        assertArrayEquals(new int[] { 0, 0 }, new int[] { in.readInt(), in.readInt() });
        in.readObject();
        // The bordered texture writes 0, 1, followed by its yellow border colour.
        assertArrayEquals(new int[] { 0, 1 }, new int[] { in.readInt(), in.readInt() });
        assertArrayEquals(Color.YELLOW.getRGBComponents(null), floats(in, 4));
    }
}
