package melvotra.gui;

/** Told which button of a {@link guiDialog} was pressed. */
public interface DlgListener
{
    void okPressed();

    void applyPressed();

    void cancelPressed();

    void helpPressed();

    void resetPressed();

    void closePressed();
}
