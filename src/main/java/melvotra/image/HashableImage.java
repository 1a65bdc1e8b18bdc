/*
 * Lets an image be compared and hashed by its size and pixels rather than by reference, so two
 * wrappers of identical pixels are equal. Every other call goes to the wrapped image.
 */
package melvotra.image;

import java.io.Serializable;

/**
 * Wraps an image so that it compares and hashes by its pixels: equal images can be shared.
 */
public class HashableImage implements IImage, Serializable
{
    private static final long serialVersionUID = 1L;

    private final IImage d_image;
    /**
     * Cached hash; it is transient, so it is worked out again after deserialization.
     */
    private transient int d_hash;

    public HashableImage(IImage image)
    {
        d_image = image;
    }

    @Override
    public String getFilename() { return d_image.getFilename(); }

    @Override
    public int getWidth() { return d_image.getWidth(); }

    @Override
    public int getHeight() { return d_image.getHeight(); }

    @Override
    public int getRGB(int x, int y) { return d_image.getRGB(x, y); }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        // Compares cached hashes first, so most differing images fail without a pixel scan.
        if (!(obj instanceof HashableImage) || obj.hashCode() != hashCode()) {
            return false;
        }
        IImage other = (IImage) obj;
        if (other.getWidth() != getWidth() || other.getHeight() != getHeight()) {
            return false;
        }
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                if (other.getRGB(x, y) != getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    } //- equals()

    @Override
    public int hashCode()
    {
        if (d_hash == 0) {
            // Folds in width, height and then each pixel row by row, wrapping on overflow; a 1 by
            // 1 image with pixel p hashes to 31 * 32 + p = 992 + p.
            int hash = 31 * getWidth() + getHeight();
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    hash = 31 * hash + getRGB(x, y);
                }
            }
            d_hash = hash;
        }
        return d_hash;
    } //- hashCode()
} //- class
