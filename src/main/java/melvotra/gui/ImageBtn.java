/*
 * A button that shows a 48-pixel square thumbnail of an image, or the text None when it has none.
 * setImage swaps the icon and text together and then tells each observer the new image, and
 * addObserver can hand a new observer the current image at once.
 */
package melvotra.gui;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.util.IObservable;
import melvotra.util.IObserver;

/**
 * A button showing a thumbnail of its image; tells its observers when the image changes.
 */
public class ImageBtn extends JButton implements IObservable
{
    private static final long serialVersionUID = 1L;
    private static final int THUMB_SIZE = 48;

    private final List<IObserver> d_observers = new ArrayList<>();
    private IImage d_image;

    public ImageBtn()
    {
        super(Intl.intl("None"));
    }

    public IImage getImage()
    {
        return d_image;
    }

    public void setImage(IImage image)
    {
        // Images are compared by reference, so setting the same image again changes nothing and
        // notifies nobody.
        if (image == d_image) {
            return;
        }
        d_image = image;
        if (image == null) {
            setIcon(null);
            setText(Intl.intl("None"));
        } else {
            setIcon(new ImageIcon(guiUtil.getBufferedImage(image).getScaledInstance(THUMB_SIZE, THUMB_SIZE,
                    Image.SCALE_SMOOTH)));
            setText(null);
        }
        // Iterates over a copy so an observer may add observers while it is being told.
        for (IObserver observer : new ArrayList<>(d_observers)) {
            observer.update(this, image);
        }
    }

    @Override
    public void addObserver(IObserver observer, boolean updateNow)
    {
        d_observers.add(observer);
        if (updateNow) {
            observer.update(this, d_image);
        }
    }
} //- class
