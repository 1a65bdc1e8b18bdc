package melvotra.gui;

import javax.swing.AbstractAction;

/** An action with a name; subclasses say what it does. */
public abstract class guiAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    public guiAction(String name)
    {
        super(name);
    }
} //- class
