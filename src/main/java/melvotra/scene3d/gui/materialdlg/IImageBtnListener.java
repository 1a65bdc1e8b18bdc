package melvotra.scene3d.gui.materialdlg;

import java.io.File;

import melvotra.gui.ImageBtn;

/**
 * Chooses the images of a material dialog's image buttons. Implemented by the dialog's subclass.
 */
public interface IImageBtnListener
{
    /** The folder (or file) the next choice starts in. */
    void setDefaultFile(File file);

    /** Lets the user choose a new image for the button; false when none was chosen. */
    boolean chooseNewImage(ImageBtn imgBtn, String name);
}
