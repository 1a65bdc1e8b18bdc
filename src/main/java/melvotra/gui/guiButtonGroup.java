package melvotra.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** A button group of the given buttons. */
public class guiButtonGroup extends ButtonGroup
{
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton... buttons)
    {
        for (AbstractButton button : buttons) {
            add(button);
        }
    }
} //- class
