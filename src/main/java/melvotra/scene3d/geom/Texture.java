package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import melvotra.image.IImage;

/**
 * An image applied to a material channel through a UV set.
 */
public class Texture implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** How the texture combines with the channel's colour. */
    public static enum Mode
    {
        MODULATE
    }

    /** What the texture shows outside its 0..1 coordinates. */
    public static enum Wrap
    {
        REPEAT(false),
        BORDER(true);

        public final boolean requiresBorderColor;

        private Wrap(boolean requiresBorderColor)
        {
            this.requiresBorderColor = requiresBorderColor;
        }
    }

    public final IImage image;
    public final String uvSet;
    public final Mode mode;
    public final Wrap wrap;
    public final Color borderColor;

    public Texture(IImage image, String uvSet, Mode mode, Wrap wrap, Color borderColor)
    {
        this.image = image;
        this.uvSet = uvSet;
        this.mode = mode;
        this.wrap = wrap;
        this.borderColor = borderColor;
    }

    /** A texture repeating the image across the UV set. */
    public static Texture repeated(IImage image, String uvSet)
    {
        return new Texture(image, uvSet, Mode.MODULATE, Wrap.REPEAT, null);
    }

    /** The same texture with another image. */
    public Texture apply(IImage newImage)
    {
        return new Texture(newImage, uvSet, mode, wrap, borderColor);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Texture)) {
            return false;
        }
        Texture t = (Texture) obj;
        return Objects.equals(image, t.image) && Objects.equals(uvSet, t.uvSet) && mode == t.mode
                && wrap == t.wrap && Objects.equals(borderColor, t.borderColor);
    } //- equals()

    @Override
    public int hashCode()
    {
        return Objects.hash(image, uvSet, mode, wrap, borderColor);
    } //- hashCode()
} //- class
