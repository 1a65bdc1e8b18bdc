/*
 * Defines a material's attributes as typed properties, each built by a MatUtil factory from a
 * number, a name and, for most, a default value, and each able to load and save itself. The
 * per-channel accessors turn a MatChannel into the texture, colour, fade, redirect or scalar
 * property that holds it. Channels with no such property get a fixed fallback instead. load walks
 * ALL to build a MatAttrs from stored properties and converts pre-V001 data through TeciIO. save
 * writes the current version and then every property in ALL, so the two stay symmetric only while
 * both use ALL.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import melvotra.TeciIO;
import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TriConsumer;
import melvotra.util.TypedProp;

public interface IMatAttrs extends IPropertySet
{
    //------------------------------------ Constants ------------------------------------//
    public static enum XmlVersion
    {
        /**
         * Ordinals are the numbers exchanged through PROP_XML_VERSION, so the constants must keep
         * their order and new versions must be appended at the end.
         */
        V000,   // original
        V001;
        
        /**
         * The current version is the last constant; with V000 and V001 declared, this returns
         * V001.
         */
        public static XmlVersion curr() {return values()[values().length-1];}
        /**
         * A stored number at or beyond the count of constants is read as the current version; for
         * example, 7 gives V001.
         */
        public static XmlVersion parse(int val) { if(val >= values().length) return curr(); return values()[val]; }
    }
    
    public static enum Workflow
    {
        /**
         * Each workflow carries an explicit int that getValue returns, separate from its ordinal,
         * so reordering the constants leaves these numbers unchanged.
         */
        SPECULAR(0),
        METALLIC(1),
        SPECULAR_PBR(2),
        ;

        private final int value;
        private Workflow(int value) {this.value = value;} 
        public int getValue() {return value;}
    }


    //------------------------------------ Constants ------------------------------------//
    public static final TypedProp<Integer> PROP_XML_VERSION = new TypedProp<>("mat.version",XmlVersion.V000.ordinal());
    
    
    /**
     * The first argument to each factory is a number given per property; these numbers are not in
     * declaration order, for example 24 for AMBIENT_REDIRECT, and they differ between properties.
     */
    public static final MatProp<Texture>        BUMP             = MatUtil.newTexProp (0,"bump.tex");
    public static final MatProp<Double>         BUMP_SCALE       = MatUtil.newProp(1,"bump.scale", 1.0);
    public static final MatProp<Color>          AMBIENT_COLOR    = MatUtil.newColorProp(2,"ambient.color", new Color(.2f,.2f,.2f));
    public static final MatProp<Texture>        AMBIENT_TEXTURE  = MatUtil.newTexProp (3,"ambient.tex");
    public static final MatProp<Double>         AMBIENT_FADE     = MatUtil.newProp (4,"ambient.fade", 1.0);
    /**
     * The default redirects the ambient channel to itself; getRedirect reads this property and
     * returns its value.
     */
    public static final MatProp<MatChannel>     AMBIENT_REDIRECT = MatUtil.newEnumProp(24,"ambient.redirect", MatChannel.class, MatChannel.AMBIENT);
    public static final MatProp<Color>          DIFFUSE_COLOR    = MatUtil.newColorProp(5,"diffuse.color", Color.WHITE);
    public static final MatProp<Texture>        DIFFUSE_TEXTURE  = MatUtil.newTexProp (6,"diffuse.tex");
    public static final MatProp<Double>         DIFFUSE_FADE     = MatUtil.newProp (7,"diffuse.fade", 1.0);
    public static final MatProp<Color>          EMISSIVE_COLOR   = MatUtil.newColorProp(8,"emissive.color", Color.BLACK);
    public static final MatProp<Texture>        EMISSIVE_TEXTURE = MatUtil.newTexProp (9,"emissive.tex");
    public static final MatProp<Double>         EMISSIVE_FADE    = MatUtil.newProp (10,"emissive.fade", 1.0);
    public static final MatProp<Texture>        NORMAL           = MatUtil.newTexProp (11,"normal.tex");
    public static final MatProp<Color>          OPACITY_COLOR    = MatUtil.newColorProp(12,"opacity.color", Color.WHITE);
    public static final MatProp<Texture>        OPACITY_TEXTURE  = MatUtil.newTexProp (13,"opacity.tex");
    public static final MatProp<Double>         OPACITY_FADE     = MatUtil.newProp (14,"opacity.fade", 1.0);

    public static final MatProp<Color>          REFLECTION_COLOR   = MatUtil.newColorProp(15,"reflection.color", Color.BLACK);
    public static final MatProp<Texture>        REFLECTION_TEXTURE = MatUtil.newTexProp (16,"reflection.tex");
    public static final MatProp<Double>         REFLECTION_FADE    = MatUtil.newProp (17,"reflection.fade", 1.0);
    public static final MatProp<Color>          SPECULAR_COLOR     = MatUtil.newColorProp(18,"specular.color", Color.BLACK);
    public static final MatProp<Texture>        SPECULAR_TEXTURE   = MatUtil.newTexProp (19,"specular.tex");
    public static final MatProp<Double>         SPECULAR_FADE      = MatUtil.newProp (20,"specular.fade", 1.0);
    public static final MatProp<Double>         SHININESS          = MatUtil.newProp (21,"shininess", 0.0);
    public static final MatProp<Texture>        SHININESS_TEXTURE  = MatUtil.newTexProp (125806655,"shininess.tex");
    /**
     * A bit set built from the OPT_* flags below; the default of 0 means no option is set.
     */
    public static final MatProp<Integer>        OPTIONS          = MatUtil.newProp(22,"options", 0);
    public static final MatProp<Color>          METALLIC_COLOR     = MatUtil.newColorProp(38,"metallic.color", Color.BLACK);
    public static final MatProp<Texture>        METALLIC_TEXTURE   = MatUtil.newTexProp (39,"metallic.tex");

    public static final MatProp<Color>          ROUGHNESS_COLOR   = MatUtil.newColorProp(33,"roughness.color", Color.BLACK);
    public static final MatProp<Texture>        ROUGHNESS_TEXTURE = MatUtil.newTexProp (34,"roughness.tex");

    public static final MatProp<Color>          AMBIENT_OCCLUSION_COLOR   = MatUtil.newColorProp(43,"ambient_occlusion.color", Color.WHITE);
    public static final MatProp<Texture>        AMBIENT_OCCLUSION_TEXTURE = MatUtil.newTexProp (44,"ambient_occlusion.tex");
    public static final MatProp<Color>          GLOSSINESS_COLOR   = MatUtil.newColorProp(49,"glossiness.color", Color.WHITE);
    public static final MatProp<Texture>        GLOSSINESS_TEXTURE = MatUtil.newTexProp (50,"glossiness.tex");
    public static final MatProp<Texture>        PARALLAX_TEXTURE = MatUtil.newTexProp (55,"parallax.tex");
    public static final MatProp<Double>         PARALLAX_SCALE  = MatUtil.newProp (59,"parallax.scale", 0.05);
    public static final MatProp<Workflow>       WORKFLOW         = MatUtil.newEnumProp(48,"workflow",Workflow.class, Workflow.SPECULAR);

    
    /**
     * Fixes the order in which load and save visit properties and in which load pairs them for
     * MatAttrs. A property missing from this list is neither loaded nor saved. Arrays.asList gives
     * a fixed-size list, so it cannot grow at run time.
     */
    public static final List<MatProp<?>> ALL = Arrays.asList(
        BUMP,
        BUMP_SCALE,
        AMBIENT_COLOR,
        AMBIENT_TEXTURE,
        AMBIENT_FADE,
        AMBIENT_REDIRECT,
        DIFFUSE_COLOR,
        DIFFUSE_TEXTURE,
        DIFFUSE_FADE,
        EMISSIVE_COLOR,
        EMISSIVE_TEXTURE,
        EMISSIVE_FADE,
        NORMAL,
        OPACITY_COLOR,
        OPACITY_TEXTURE,
        OPACITY_FADE,
        REFLECTION_COLOR,
        REFLECTION_TEXTURE,
        REFLECTION_FADE,
        SPECULAR_COLOR,
        SPECULAR_TEXTURE,
        SPECULAR_FADE,
        SHININESS,
        SHININESS_TEXTURE,
        METALLIC_COLOR, 
        METALLIC_TEXTURE,
        ROUGHNESS_COLOR,
        ROUGHNESS_TEXTURE,
        OPTIONS,
        WORKFLOW,
        AMBIENT_OCCLUSION_COLOR,
        AMBIENT_OCCLUSION_TEXTURE,
        GLOSSINESS_COLOR,
        GLOSSINESS_TEXTURE,
        PARALLAX_TEXTURE,
        PARALLAX_SCALE
    );
    /**
     * Single-bit flags for OPTIONS, starting at bit 1; test one with (getOptions() & OPT_USE_BUMP)
     * != 0. For example, options 10 (binary 1010) holds OPT_ONESIDED and OPT_USE_BUMP.
     */
    public static final int OPT_ONESIDED = 1<<1;
    public static final int OPT_USE_GLOSSINESS = 1<<2;
    public static final int OPT_USE_BUMP = 1<<3;
    public static final int OPT_USE_DX_NORMALS = 1<<4;
    public static final int OPT_USE_HEIGHT = 1<<5;



    //------------------------------------ API ------------------------------------//
    default Texture getTexture(MatChannel chnl)
    {
        // Channels with no texture property fall to the default and yield null; hasTexture and
        // getUVSet treat null as meaning no texture.
        switch(chnl)
        {
            case AMBIENT  : return get(AMBIENT_TEXTURE);
            case BUMP     : return get(BUMP);
            case DIFFUSE  : return get(DIFFUSE_TEXTURE);
            case EMISSIVE : return get(EMISSIVE_TEXTURE);
            case NORMAL   : return get(NORMAL);
            case OPACITY  : return get(OPACITY_TEXTURE);
            case REFLECTION  : return get(REFLECTION_TEXTURE);
            case SPECULAR  : return get(SPECULAR_TEXTURE);
            case SHININESS  : return get(SHININESS_TEXTURE);
            case METALLIC : return get(METALLIC_TEXTURE);
            case ROUGHNESS : return get(ROUGHNESS_TEXTURE);
            case GLOSSINESS : return get(GLOSSINESS_TEXTURE);
            case AMBIENT_OCCLUSION : return get(AMBIENT_OCCLUSION_TEXTURE);
            case PARALLAX : return get(PARALLAX_TEXTURE);
            default: return null;
        }
    }
    
    default Color getColor(MatChannel chnl) 
    {
        // BUMP and NORMAL have no colour. SHININESS, PARALLAX and any other channel not listed
        // also fall through to null.
        switch(chnl)
        {
            case AMBIENT  : return get(AMBIENT_COLOR);
            case BUMP     : return null;
            case DIFFUSE  : return get(DIFFUSE_COLOR);
            case EMISSIVE : return get(EMISSIVE_COLOR);
            case NORMAL   : return null;
            case OPACITY  : return get(OPACITY_COLOR);
            case REFLECTION  : return get(REFLECTION_COLOR);
            case SPECULAR : return get(SPECULAR_COLOR);
            case METALLIC : return get(METALLIC_COLOR);
            case ROUGHNESS: return get(ROUGHNESS_COLOR);
            case GLOSSINESS: return get(GLOSSINESS_COLOR);
            case AMBIENT_OCCLUSION: return get(AMBIENT_OCCLUSION_COLOR);
            default: return null;
        }
    }
    
    default double getFade(MatChannel chnl) 
    {
        // Channels without a fade property return 1, the same value the fade properties use as
        // their default.
        switch(chnl)
        {
            case AMBIENT  : return get(AMBIENT_FADE);
            case BUMP     : return 1;
            case DIFFUSE  : return get(DIFFUSE_FADE);
            case EMISSIVE : return get(EMISSIVE_FADE);
            case NORMAL   : return 1;
            case OPACITY  : return get(OPACITY_FADE);
            case REFLECTION  : return get(REFLECTION_FADE);
            case SPECULAR : return get(SPECULAR_FADE);
            default: return 1;
        }
    }
    
    default MatChannel getRedirect(MatChannel chnl)
    {
        // Only the ambient channel has a redirect property, matching canRedirect; every other
        // channel maps to itself.
        switch(chnl)
        {
            case AMBIENT    : return get(AMBIENT_REDIRECT);
            default         : return chnl;
        }
    }
    
    static boolean canRedirect(MatChannel chnl)
    {
        switch(chnl)
        {
            case AMBIENT    : return true;
            default         : return false;
        }
    }
    
    /**
     * Single-value channels are stored as colours, and the red component is scaled to the range 0
     * to 1; a red value of 51 gives 0.2. SHININESS is stored as a double and is returned as it is.
     */
    default double getValue(MatChannel chnl) {
        switch(chnl)
        {
            case OPACITY: return getColor(chnl).getRed()/255.0;
            case SHININESS: return get(SHININESS);
            case METALLIC: return getColor(chnl).getRed()/255.0;
            case ROUGHNESS: return getColor(chnl).getRed()/255.0;
            case GLOSSINESS: return getColor(chnl).getRed()/255.0;
            case AMBIENT_OCCLUSION: return getColor(chnl).getRed()/255.0;
            default: return 0;
        }
    }
    
    default Workflow getWorkflow() {return get(WORKFLOW);}
    default int getOptions() {return get(OPTIONS);}
    
    
    
    /**
     * Loads the given PropertySet properties to produce a new {@link IMatAttrs} instance
     * @param props
     * @param imgLoader
     * @return
     */
    public static IMatAttrs load(TeciProps props, Function<String,IImage> imgLoader)
    {
        // The list alternates property and value, as in BUMP followed by its loaded texture, in
        // the order of ALL.
        List<Object> vals = new ArrayList<>();
        for(MatProp prop: ALL)
        {
            vals.add(prop);
            vals.add(prop.load(props, imgLoader));
        }
        // The version is read separately from ALL, because PROP_XML_VERSION is a TypedProp and not
        // a MatProp.
        XmlVersion ver = XmlVersion.parse(props.getInt(PROP_XML_VERSION));
        MatAttrs result = new MatAttrs(vals);
        
        // Data older than V001 is passed through TeciIO's conversion, and the converted attributes
        // replace the loaded ones.
        if(ver.ordinal() < XmlVersion.V001.ordinal()) result = TeciIO.resolvePre16MatAttrs(result);
        return result;
    }

    public default void save(TeciProps props, Function<IImage,String> imgSaver)
    {
        // Recording the current version makes a later load skip the pre-V001 conversion for data
        // written here.
        props.setIfNotDefault(PROP_XML_VERSION, XmlVersion.curr().ordinal());
        // A raw MatProp lets get's value go to the property's own saver without a cast.
        for(MatProp prop: ALL) prop.save(props, imgSaver, get(prop));
    }

    
    /**
     * Pairs a Prop key and default with the functions that read and write its value from
     * TeciProps. Image conversion is passed in by the caller.
     */
    public static class MatProp<T> extends Prop<T>
    {
        public final TriConsumer<TeciProps, Function<IImage,String>, T> xmlSaver;
        public final BiFunction<TeciProps, Function<String,IImage>, T> xmlLoader;

        public MatProp(Object key, T defVal, TriConsumer<TeciProps, Function<IImage,String>, T> xmlSaver, BiFunction<TeciProps, Function<String,IImage>, T> xmlLoader)
        {
            super(key, defVal);
            this.xmlSaver = xmlSaver;
            this.xmlLoader = xmlLoader;
        }
        
        /**
         * Both methods only delegate to the stored functions, so a property's format is decided
         * wholly where it is built.
         */
        public T load(TeciProps props, Function<String,IImage> imgLoader) {return xmlLoader.apply(props,imgLoader);}
        public void save(TeciProps props, Function<IImage,String> imgSaver, T val) { xmlSaver.accept(props,imgSaver,val);}
    }

    /**
     * Scales the diffuse alpha by the opacity red component, with integer division that truncates.
     * For example, alpha 255 with red 128 gives 32640 / 255, which is 128.
     */
    public default int getAlphaFromDiffuseAndOpacity() {
        Color d = getColor(MatChannel.DIFFUSE);
        Color o = getColor(MatChannel.OPACITY);
        return (d.getAlpha() * o.getRed()) / 255;
    }

    public default Color getDiffuseColorWithOpacity() {
        Color c = getColor(MatChannel.DIFFUSE);
        // A missing diffuse colour is returned as null before opacity is read.
        if (c == null) return c;
        Color opac = getColor(MatChannel.OPACITY);
        int a = (c.getAlpha() * opac.getRed()) / 255;
        // With a white opacity (red 255) the alpha is unchanged and the same Color instance is
        // returned, so no new object is made.
        if(a == c.getAlpha()) 
            return c;
        return new Color(c.getRed(),c.getGreen(),c.getBlue(),a);
            
    }

    public default boolean hasTexture() {
        // Checks every MatChannel constant, so a channel without a texture property simply counts
        // as having none.
        return Stream.of(MatChannel.values()).anyMatch(chnl -> getTexture(chnl) != null);
    }
    /**
     * The diffuse texture's uvSet is returned at once whenever that texture exists, even if its
     * uvSet is null. Otherwise the first non-null texture in MatChannel declaration order supplies
     * the answer, and null is returned when there are no textures.
     */
    public default String getUVSet() {
        // Short-circuit any checking for UVs if we have a diffuse texture (which is likely)
        Texture diffTex = getTexture(MatChannel.DIFFUSE);
        if(diffTex != null) return diffTex.uvSet;
        
        // Otherwise, examine all textures to figure out if we have obvious UV sets to use
        return Stream.of(MatChannel.values()).map(chnl->getTexture(chnl)).filter(tex->tex!=null).map(tex->tex.uvSet).findFirst().orElse(null);
    }


    /**
     * Traverses all texture instances to find all UV sets out there.
     * @return
     */
    default Set<String> getUVSets() { return MatUtil.getUVSets(this); }
}
