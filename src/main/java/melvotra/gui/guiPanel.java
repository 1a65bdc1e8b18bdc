package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.Observable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import melvotra.Intl;

/**
 * A panel that tracks whether it was modified, and tells the observers of its comm when that is set.
 */
public class guiPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** An Observable that tells its observers of every change it is given. */
    public static class Comm extends Observable
    {
        public void changed(Object arg)
        {
            setChanged();
            notifyObservers(arg);
        }
    } //- class

    protected final Comm d_comm = new Comm();
    private boolean d_modified;

    public guiPanel()
    {
        this(new FlowLayout());
    }

    public guiPanel(LayoutManager layout)
    {
        super(layout);
    }

    public Observable getComm()
    {
        return d_comm;
    }

    public boolean isModified()
    {
        return d_modified;
    }

    /** Sets the modified state and tells the comm's observers. */
    public void setModified(boolean modified)
    {
        d_modified = modified;
        d_comm.changed(modified);
    }

    /**
     * Checks the enabled {@link ValueField}s of the panel; warns about the first that is not valid when showWarn.
     */
    public boolean validateData(boolean showWarn, boolean allowMod)
    {
        ValueField<?> invalid = findInvalid(this);
        if (invalid == null) {
            return true;
        }
        if (showWarn) {
            invalid.requestFocusInWindow();
            JOptionPane.showMessageDialog(this, invalid.getError(), Intl.intl("Invalid Value"),
                    JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }

    private static ValueField<?> findInvalid(Container cont)
    {
        for (Component comp : cont.getComponents()) {
            if (comp instanceof ValueField && comp.isEnabled() && ((ValueField<?>) comp).getError() != null) {
                return (ValueField<?>) comp;
            }
            if (comp instanceof Container) {
                ValueField<?> invalid = findInvalid((Container) comp);
                if (invalid != null) {
                    return invalid;
                }
            }
        }
        return null;
    }
} //- class
