package melvotra.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A title followed by a line across the rest of the width. */
public class TitleSeparator extends JPanel
{
    private static final long serialVersionUID = 1L;

    public TitleSeparator(String title)
    {
        super(new GridBagLayout());
        GridBagUtil.add(this, new JLabel(title), 0, 0, 1, 1, 0, 0, 0, 4, GridBagConstraints.NONE, 0, 0);
        GridBagUtil.add(this, new JSeparator(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0);
    }
} //- class
