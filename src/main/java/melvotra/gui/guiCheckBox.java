/*
 * A check box with the given text and plain JCheckBox behaviour.
 */
package melvotra.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox
{
    private static final long serialVersionUID = 1L;

    public guiCheckBox(String text)
    {
        super(text);
    }
} //- class
