/*
 * A radio button showing the given text, with plain JRadioButton behaviour.
 */
package melvotra.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton
{
    private static final long serialVersionUID = 1L;

    public guiRadioButton(String text)
    {
        super(text);
    }
} //- class
