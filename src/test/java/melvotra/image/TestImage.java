/*
 * A one-colour test image that keeps its pixels in a flat row-major array and is serializable, so
 * it can go into object streams as a texture's image. The height is the array length divided by
 * the width. Equality compares file name and pixels, while the hash uses only the file name, so
 * equal images hash alike.
 */
package melvotra.image;

import java.io.Serializable;
import java.util.Arrays;

/** An image of one colour, as a caller's image loader would give it. */
public class TestImage implements IImage, Serializable
{
    private static final long serialVersionUID = 1L;
    private final String d_filename;
    private final int[] d_pixels;
    private final int d_width;

    public TestImage(String filename, int width, int height, int argb)
    {
        d_filename = filename;
        d_width = width;
        d_pixels = new int[width * height];
        Arrays.fill(d_pixels, argb);
    }

    @Override
    public String getFilename() { return d_filename; }

    @Override
    public int getWidth() { return d_width; }

    @Override
    public int getHeight() { return d_pixels.length / d_width; }

    /**
     * Row-major index: for width 4, x 1 and y 2 this is 2 * 4 + 1 = 9.
     */
    @Override
    public int getRGB(int x, int y) { return d_pixels[y * d_width + x]; }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TestImage && ((TestImage) obj).d_filename.equals(d_filename) && Arrays.equals(((TestImage) obj).d_pixels, d_pixels);
    }

    @Override
    public int hashCode() { return d_filename.hashCode(); }
}
