/*
 * A label, either empty or with the given text, with JLabel's behaviour unchanged.
 */
package melvotra.gui;

import javax.swing.JLabel;

public class guiLabel extends JLabel
{
    private static final long serialVersionUID = 1L;

    public guiLabel()
    {
    }

    public guiLabel(String text)
    {
        super(text);
    }
} //- class
