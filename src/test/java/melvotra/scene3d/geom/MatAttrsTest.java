/*
 * Tests the material attribute set in four ways. A MatAttrs built from key/value pairs is read
 * back per channel, with defaults for keys that were never set. The apply methods make changed
 * copies and leave the original as it was. The set is saved to and loaded from TeciProps,
 * including an older key layout. Finally it goes through MatUtil's channel listing and image
 * wrapping. The shared attrs fixture is used by every test, and tex1 on the normal channel is the
 * only texture it holds.
 */
package melvotra.scene3d.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.image.TestImage;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

class MatAttrsTest
{
    /**
     * The two test images have the same size and pixel colour and differ only in filename; the
     * last test relies on this when it compares their hashable wrappers.
     */
    final IImage img1 = new TestImage("/tex/a.png", 2, 2, 0xFF00FF00);
    final IImage img2 = new TestImage("/tex/b.png", 2, 2, 0xFF00FF00);
    final Texture tex1 = Texture.repeated(img1, "uv1");
    /**
     * Arguments alternate between key and value. The diffuse alpha of 128 and the grey opacity of
     * 128 combine into the alpha checked in the first test.
     */
    final MatAttrs attrs = new MatAttrs(
            IMatAttrs.DIFFUSE_COLOR, new Color(200, 100, 50, 128),
            IMatAttrs.OPACITY_COLOR, new Color(128, 128, 128),
            IMatAttrs.DIFFUSE_FADE, 0.5,
            IMatAttrs.AMBIENT_REDIRECT, MatChannel.DIFFUSE,
            IMatAttrs.SHININESS, 12.0,
            IMatAttrs.ROUGHNESS_COLOR, new Color(51, 51, 51),
            IMatAttrs.OPTIONS, IMatAttrs.OPT_ONESIDED,
            IMatAttrs.WORKFLOW, Workflow.METALLIC,
            IMatAttrs.NORMAL, tex1);

    @Test
    void readsWhatWasSetAndDefaults()
    {
        assertEquals(new Color(200, 100, 50, 128), attrs.getColor(MatChannel.DIFFUSE));
        // Ambient was never set, so this is the default colour the attribute set supplies.
        assertEquals(new Color(.2f, .2f, .2f), attrs.getColor(MatChannel.AMBIENT));
        assertNull(attrs.getColor(MatChannel.BUMP));
        assertSame(tex1, attrs.getTexture(MatChannel.NORMAL));
        assertNull(attrs.getTexture(MatChannel.DIFFUSE));
        assertEquals(0.5, attrs.getFade(MatChannel.DIFFUSE));
        assertEquals(1.0, attrs.getFade(MatChannel.AMBIENT));
        assertEquals(MatChannel.DIFFUSE, attrs.getRedirect(MatChannel.AMBIENT));
        assertEquals(MatChannel.SPECULAR, attrs.getRedirect(MatChannel.SPECULAR));
        assertEquals(12.0, attrs.getValue(MatChannel.SHININESS));
        // A grey roughness colour of 51 reads back as 51 / 255 = 0.2, hence the small tolerance.
        assertEquals(0.2, attrs.getValue(MatChannel.ROUGHNESS), 1e-9);
        assertEquals(IMatAttrs.OPT_ONESIDED, attrs.getOptions());
        assertEquals(Workflow.METALLIC, attrs.getWorkflow());
        // Diffuse alpha 128 scaled by opacity 128 / 255 gives 128 * 128 / 255 = 64.25, which reads
        // back as 64.
        assertEquals(64, attrs.getAlphaFromDiffuseAndOpacity());
        assertEquals(new Color(200, 100, 50, 64), attrs.getDiffuseColorWithOpacity());
        assertTrue(attrs.hasTexture());
        assertEquals("uv1", attrs.getUVSet());
        assertEquals(Set.of("uv1"), attrs.getUVSets());

        MatAttrs empty = new MatAttrs();
        assertFalse(empty.hasTexture());
        assertNull(empty.getUVSet());
        assertEquals(Workflow.SPECULAR, empty.getWorkflow());
        // With no opacity set, the test expects the very same diffuse colour instance rather than
        // a new one.
        assertSame(empty.getColor(MatChannel.DIFFUSE), empty.getDiffuseColorWithOpacity());
    }

    @Test
    void applyIsReadBackAndLeavesTheOriginal()
    {
        Texture tex2 = Texture.repeated(img2, "uv2");
        // Each apply returns a new set, so the chain builds one changed copy; the checks further
        // down confirm that attrs keeps its values.
        MatAttrs changed = attrs.applyTexture(MatChannel.DIFFUSE, tex2)
                .applyColor(MatChannel.SPECULAR, Color.RED)
                .applyRedirect(MatChannel.AMBIENT, MatChannel.AMBIENT)
                .applyValue(MatChannel.METALLIC, 0.6)
                .applyValue(MatChannel.SHININESS, 3)
                .applyWorkflow(Workflow.SPECULAR_PBR)
                .apply(IMatAttrs.BUMP_SCALE, 2.0);
        assertSame(tex2, changed.getTexture(MatChannel.DIFFUSE));
        assertEquals("uv2", changed.getUVSet());
        // Both uv sets appear because the diffuse texture now uses uv2 while the normal texture
        // keeps uv1. getUVSet reports the diffuse one.
        assertEquals(Set.of("uv1", "uv2"), changed.getUVSets());
        assertEquals(Color.RED, changed.getColor(MatChannel.SPECULAR));
        assertEquals(MatChannel.AMBIENT, changed.getRedirect(MatChannel.AMBIENT));
        // The allowed error is half of one 1/255 step, so the value may come back rounded to
        // eight-bit precision.
        assertEquals(0.6, changed.getValue(MatChannel.METALLIC), 0.5 / 255);
        assertEquals(3.0, changed.getValue(MatChannel.SHININESS));
        assertEquals(Workflow.SPECULAR_PBR, changed.getWorkflow());
        assertEquals(2.0, changed.get(IMatAttrs.BUMP_SCALE));
        assertSame(tex1, changed.getTexture(MatChannel.NORMAL));

        assertNull(attrs.getTexture(MatChannel.DIFFUSE));
        assertEquals(Color.BLACK, attrs.getColor(MatChannel.SPECULAR));
        assertEquals(Workflow.METALLIC, attrs.getWorkflow());
        // The test expects a colour on BUMP, a redirect on DIFFUSE and a value on DIFFUSE to give
        // a set equal to the original.
        assertEquals(attrs, attrs.applyColor(MatChannel.BUMP, Color.RED).applyRedirect(MatChannel.DIFFUSE, MatChannel.AMBIENT)
                .applyValue(MatChannel.DIFFUSE, 1));
    }

    @Test
    void storedFormRoundTripsAndUpgrades()
    {
        Map<String, IImage> files = Map.of(img1.getFilename(), img1);
        TeciProps props = new TeciProps();
        // Images are saved by filename and resolved back through the map, so a filename missing
        // from the map loads as no image.
        attrs.save(props, IImage::getFilename);
        IMatAttrs loaded = IMatAttrs.load(props, files::get);
        assertEquals(attrs, loaded);
        assertEquals(attrs.hashCode(), loaded.hashCode());
        assertNotEquals(attrs, attrs.apply(IMatAttrs.SHININESS, 1.0));

        List<LogRecord> logged = new ArrayList<>();
        // Collects the records MatUtil logs during the upgrade load. It is removed right after the
        // load so later logging is not captured.
        Handler handler = new Handler()
        {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger(MatUtil.class.getName()).addHandler(handler);
        TeciProps old = new TeciProps();
        // These keys use the older layout: a packed ARGB integer colour, a workflow name that
        // matches no Workflow constant, a diffuse texture with its own uv set key, and a normal
        // texture whose file is not in the map.
        old.set(new TypedProp<>("diffuse.color", Integer.class), 0xFF102030);
        old.set(new TypedProp<>("workflow", String.class), "FOO");
        old.set(new TypedProp<>("diffuse.tex", String.class), img1.getFilename());
        old.set(new TypedProp<>("diffuse.tex.uvSet", String.class), "teciuv0x193fa");
        old.set(new TypedProp<>("normal.tex", String.class), "/missing.png");
        IMatAttrs upgraded = IMatAttrs.load(old, files::get);
        Logger.getLogger(MatUtil.class.getName()).removeHandler(handler);

        assertEquals(new Color(0x10, 0x20, 0x30), upgraded.getColor(MatChannel.DIFFUSE));
        // The old props set no options key, and the loaded options are expected to be DirectX
        // normals.
        assertEquals(IMatAttrs.OPT_USE_DX_NORMALS, upgraded.getOptions());
        // The unknown workflow name comes back as SPECULAR, the same workflow an empty set
        // reports.
        assertEquals(Workflow.SPECULAR, upgraded.getWorkflow());
        // Exactly one log record is expected from the whole upgrade load.
        assertEquals(1, logged.size());
        assertEquals("uvset", upgraded.getTexture(MatChannel.DIFFUSE).uvSet);
        assertSame(img1, upgraded.getTexture(MatChannel.DIFFUSE).image);
        // The unresolvable filename yields no normal texture at all.
        assertNull(upgraded.getTexture(MatChannel.NORMAL));
    }

    @Test
    void matUtilChannelsAndHashableImages()
    {
        List<MatChannel> supported = List.of(MatUtil.getSupportedChannels(attrs));
        assertTrue(supported.containsAll(List.of(MatChannel.DIFFUSE, MatChannel.NORMAL, MatChannel.AMBIENT)));
        assertFalse(supported.contains(MatChannel.BUMP) || supported.contains(MatChannel.PARALLAX));
        // An empty set offers ten channels, whereas for attrs the list leaves out bump and
        // parallax.
        assertEquals(10, MatUtil.getSupportedChannels(new MatAttrs()).length);
        Pair<Color, Texture> normal = MatUtil.getChannel(attrs, MatChannel.NORMAL);
        assertNull(normal.v1);
        assertSame(tex1, normal.v2);

        MatAttrs plain = new MatAttrs(IMatAttrs.SHININESS, 4.0);
        // A set without textures comes back as the same instance.
        assertSame(plain, MatUtil.makeImagesHashable(plain));

        IMatAttrs hashable = MatUtil.makeImagesHashable(attrs.applyTexture(MatChannel.DIFFUSE, Texture.repeated(img2, "uv1")));
        IImage diffuse = hashable.getTexture(MatChannel.DIFFUSE).image;
        IImage normalImg = hashable.getTexture(MatChannel.NORMAL).image;
        assertTrue(diffuse instanceof HashableImage);
        // img1 and img2 differ only by filename, yet their wrappers compare and hash equal. A
        // wrapper around a different image compares unequal.
        assertEquals(diffuse, normalImg);
        assertEquals(diffuse.hashCode(), normalImg.hashCode());
        assertNotEquals(diffuse, new HashableImage(new TestImage("/c.png", 2, 2, 0xFFFF0000)));
        // Wrapping an already wrapped set keeps the existing wrapper instance.
        assertSame(diffuse, MatUtil.makeImagesHashable(hashable).getTexture(MatChannel.DIFFUSE).image);
        assertEquals("uv1", hashable.getTexture(MatChannel.NORMAL).uvSet);
    }
}
