/*
 * A combo box filled at creation with the given items, in array order.
 */
package melvotra.gui;

import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T>
{
    private static final long serialVersionUID = 1L;

    public guiComboBox(T[] items)
    {
        super(items);
    }
} //- class
