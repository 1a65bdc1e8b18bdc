package melvotra.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/** Links the enabled state of components to whether a button is selected. */
public class LinkStatus
{
    /** The targets are enabled while the button is selected. */
    public static void link(AbstractButton button, Component[] targets)
    {
        link(button, false, targets);
    }

    /** With invert, the targets are enabled while the button is not selected. */
    public static void link(AbstractButton button, boolean invert, Component[] targets)
    {
        Runnable update = () -> {
            for (Component target : targets) {
                target.setEnabled(button.isSelected() != invert);
            }
        };
        button.addItemListener(e -> update.run());
        update.run();
    }
} //- class
