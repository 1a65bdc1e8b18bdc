package melvotra.image;

/**
 * An image: its file name and its pixels. Implementations come from the caller's image loader.
 */
public interface IImage
{
    /** The file the image came from, or null. */
    String getFilename();

    int getWidth();

    int getHeight();

    /** The pixel at x, y as ARGB. */
    int getRGB(int x, int y);
}
