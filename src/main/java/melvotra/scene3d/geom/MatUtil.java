package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IMatAttrs.MatProp;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**
 * Static helpers for material attributes, and the factories that build each MatProp's save and
 * load callbacks.
 */
public class MatUtil
{
    private static final Logger LOGGER = Logger.getLogger(MatUtil.class.getName());
    /**
     * A channel counts as supported when it has a color, a texture or both.
     */
    public static boolean isSupported(IMatAttrs mat, MatChannel chnl)
    {
        return mat.getColor(chnl) != null || mat.getTexture(chnl) != null;
    } //- isSupported()

    /**
     * Returns an array of the channels supported (having a color or a texture) for the given material.
     * @param mat
     * @return
     */
    public static MatChannel[] getSupportedChannels(IMatAttrs mat)
    {
        List<MatChannel> sChannels = new ArrayList<>(MatChannel.values().length);
        
        for (MatChannel chnl : MatChannel.values()) {
            if (isSupported(mat, chnl)) {
                sChannels.add(chnl);
            } //-- if channel supported
        } //-- for all channels
        // The result follows MatChannel declaration order and is an empty array when no channel is
        // supported.
        return sChannels.toArray(new MatChannel[sChannels.size()]);
    } //- getSupportedChannels()

    /**
     * Either side of the pair may be null; both null means the channel is unsupported.
     */
    public static Pair<Color, Texture> getChannel(IMatAttrs mat, MatChannel chnl)
    {
        return new Pair<>(mat.getColor(chnl), mat.getTexture(chnl));
    } //- getChannel()
    
    /**
     * collects the unique set of UVSet names used by the textures of the given material.
     * @param mat
     * @return
     */
    public static Set<String> getUVSets(IMatAttrs mat)
    {
        // Insertion order keeps UV sets in the order their first channel appears, and duplicates
        // collapse; a texture whose uvSet is null adds a null entry.
        Set<String> uvSets = new LinkedHashSet<>();
        for (MatChannel chnl : MatChannel.values()) {
            final Texture tex = mat.getTexture(chnl);
            if (tex != null) {
                uvSets.add(tex.uvSet);
            }
        }
        return uvSets;
    } //- getUVSets()
    
    /**
     * Takes a set of MatAttrs and ensures that all texture images are either a proper subclass of HashableImage, or are 
     * wrapped so that they are.  If the attributes hold no textures simply returns attrs, otherwise returns a new MatAttrs.
     * @param attrs
     * @return the attributes using hashable images.
     */
    public static IMatAttrs makeImagesHashable(IMatAttrs attrs)
    {
        boolean modified = false;
        // Filled as alternating key, value pairs in IMatAttrs.ALL order, the layout handed to the
        // MatAttrs constructor below.
        List<Object> props = new ArrayList<>();
        for (IPropertySet.Prop<?> prop : IMatAttrs.ALL) {
            props.add(prop);
            Object val = attrs.get(prop);
            if (val instanceof Texture) {
                val = makeImageHashable((Texture) val);
                // Set for any texture, even one already hashable, so attrs holding any texture
                // always come back as a new MatAttrs.
                modified = true;
            }
            props.add(val);
        } //- for (all properties)
        
        if (!modified) {
            return attrs;
        }
        return new MatAttrs(theUtil.toArray(props, Object.class));
    } //- makeImagesHashable()
    
    /**
     * if t is of HashableImage or a subclass of, then returns t unchanged.  Otherwise uses HashableImage to wrap the 
     * current image (and return a new Texture with the new image).
     * @param t
     * @return a texture using a hashable image.
     */
    public static Texture makeImageHashable(Texture t)
    {
        // An image that is already a HashableImage, or a subclass of it, is not wrapped a second
        // time.
        if (t.image instanceof HashableImage) {
            return t;
        }
        return t.apply( new HashableImage(t.image) );
    } //- makeImageHashable()

    /**
     * Creates a new Property for a Texture, where the texture is to be associated with a file name in the db, along 
     * with the uvSet for the texture.
     * @param key
     * @param xmlKey
     * @return
     */
    public static MatProp<Texture> newTexProp(Object key, String xmlKey) 
    {
        final TypedProp<String> xmlFNProp = new TypedProp<>(xmlKey, String.class);
        // The uvSet entry lives under the file-name key plus ".uvSet", with "uvset" as its
        // default.
        final TypedProp<String> xmlUVSetProp = new TypedProp<>(xmlKey + ".uvSet", "uvset");
        return new MatProp<>(key, null, 
                (tp, imgSaver, tex) -> {
                    // Nothing is written when there is no image or the saver returns no file name,
                    // so the name and uvSet entries are always stored together.
                    if (tex != null && tex.image != null) {
                        final String fn = imgSaver.apply(tex.image);
                        if (fn != null) {
                            tp.set(xmlFNProp, fn);
                            tp.set(xmlUVSetProp, tex.uvSet);
                        }
                    }
        }, 
                (tp, imgLoader) -> {
                    String name = tp.get(xmlFNProp);
                    String uvSet = tp.get(xmlUVSetProp);
                    // A stored uvSet equal to this literal is read back as "uvset", the same
                    // default used by the uvSet property above.
                    if (uvSet.equals("teciuv0x193fa")) {
                        uvSet = "uvset";
                    }

                    // A missing or empty file name, or an image the loader cannot supply, loads as
                    // no texture rather than an error.
                    if (name != null && !name.isEmpty()) {
                        final IImage img = imgLoader.apply(name);
                        if (img == null) {
                            return null;
                        }
                        return Texture.repeated(img, uvSet);
                    } //-- if valid image
                    return null;
                });
    } //- newTexProp()
    
    public static MatProp<Color> newColorProp(Object key, String xmlKey, Color defVal) 
    {
        // The color is stored as one packed ARGB int; see encodeARGB.
        final TypedProp<Integer> xmlProp = new TypedProp<>(xmlKey, Integer.class);
        return new MatProp<Color>(key, defVal, 
                (tp, imgSaver, color) -> {
                    // A null color writes nothing, so loading it back gives defVal instead of
                    // null.
                    if (color != null) {
                        tp.set(xmlProp, encodeARGB(color));
                    }
        }, 
                (tp, imgLoader) -> {
                    final Integer colorARGB = tp.get(xmlProp);
                    if (colorARGB == null) {
                        return defVal;
                    }
                    // The true flag keeps the alpha byte, so a round trip preserves translucency.
                    return new Color(colorARGB, true); 
                });
    } //- newColorProp()
    
    /**
     * Saves the constant's toString() but loads with Enum.valueOf, which matches name(); a type
     * that overrides toString will not round-trip and loads defVal.
     */
    public static <T extends Enum<T>> MatProp<T> newEnumProp(Object key, String xmlKey, Class<T> type, T defVal) 
    {
        final TypedProp<String> xmlProp = new TypedProp<>(xmlKey, String.class);
        return new MatProp<T>(key, defVal, 
                (tp, imgSaver, val) -> {
                    if (val != null) {
                        tp.set(xmlProp, val.toString());
                    }
        }, 
                (tp, imgLoader) -> {
                    final String valStr = tp.get(xmlProp);
                    if (valStr == null) {
                        return defVal;
                    }
                    
                    try {
                        return Enum.valueOf(type, valStr);
                    }catch(IllegalArgumentException e1) {
                        TeciLogging.log(LOGGER, e1);
                    }
                    return defVal; 
                });
    } //- newEnumProp()
    
    public static <T> MatProp<T> newProp(Object key, String xmlKey, T defVal) 
    {
        return newProp(key, new TypedProp<>(xmlKey, defVal));
    } //- newProp()

    /**
     * The TypedProp is built as a raw type, hence the unchecked warning.
     */
    @SuppressWarnings("unchecked")
    public static <T> MatProp<T> newProp(Object key, String xmlKey, Class<T> type) 
    {
        return newProp(key, new TypedProp(xmlKey, type));
    } //- newProp()

    /**
     * Unlike the color and enum factories, the save callback writes the value even when it is
     * null, and load returns whatever the typed property yields.
     */
    private static <T> MatProp<T> newProp(Object key, TypedProp<T> xmlProp) 
    {
        return new MatProp<T>(key, xmlProp.defVal, 
                (tp, imgSaver, val) -> {
                        tp.set(xmlProp, val);
        }, 
                (tp, imgLoader) -> {
                    return tp.get(xmlProp);
                });
    } //- newProp()

    /**
     * Packs as 0xAARRGGBB, the layout new Color(int, true) reads. Example: r=255, g=0, b=0, a=128
     * gives 0x80FF0000; opaque red gives 0xFFFF0000, a negative int.
     */
    private static int encodeARGB(Color color) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        int a = color.getAlpha();
        return (( a << 24) & 0xFF000000) | 
                (( r << 16) & 0x00FF0000) |
                (( g << 8) & 0x0000FF00) |
               ((b << 0) & 0x000000FF);
    } //- encodeARGB()

    
} //- class
