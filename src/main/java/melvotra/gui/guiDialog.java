package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import melvotra.Intl;

/**
 * A dialog with a row of buttons below its dialog pane. The buttons are bit flags: OK 1, CANCEL 2, HELP 4, APPLY 8,
 * CLOSE 16, RESET 32. OK and Apply only go on when {@link #validateData} holds; OK and Cancel then hide the dialog.
 */
public class guiDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    public static final int OK = 1, CANCEL = 2, HELP = 4, APPLY = 8, CLOSE = 16, RESET = 32;

    // The button last pressed
    protected int d_status;

    // Presses Cancel when the window is closed; installed by default
    protected WindowListener d_cancelListener;

    private final JPanel d_dialogPane = new JPanel();
    private final List<DlgListener> d_listeners = new ArrayList<>();

    public guiDialog(Window parent, String title, int buttons)
    {
        super(parent, title);

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String[] names = { "OK", "Cancel", "Help", "Apply", "Close", "Reset" };
        for (int i = 0; i < names.length; i++) {
            final int button = 1 << i;
            if ((buttons & button) != 0) {
                JButton btn = new JButton(Intl.intl(names[i]));
                btn.addActionListener(e -> buttonPressed(button));
                buttonPane.add(btn);
            }
        }
        getContentPane().add(d_dialogPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        d_cancelListener = new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                buttonPressed(CANCEL);
            }
        };
        addWindowListener(d_cancelListener);
    }

    /** The area above the buttons. */
    public Container getDialogPane()
    {
        return d_dialogPane;
    }

    public void addDlgListener(DlgListener listener)
    {
        d_listeners.add(listener);
    }

    /** Shows the dialog and waits until it is hidden. */
    public void doModal()
    {
        setModal(true);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /** Whether the data of the dialog may be taken; warns the user when showWarn. */
    public boolean validateData(boolean showWarn, boolean allowMod)
    {
        return true;
    }

    /** Calls the listeners' method for the button. */
    protected void fireButtonPressed(int button)
    {
        for (DlgListener listener : new ArrayList<>(d_listeners)) {
            switch (button)
            {
                case OK: listener.okPressed(); break;
                case CANCEL: listener.cancelPressed(); break;
                case HELP: listener.helpPressed(); break;
                case APPLY: listener.applyPressed(); break;
                case CLOSE: listener.closePressed(); break;
                case RESET: listener.resetPressed(); break;
            }
        }
    }

    private void buttonPressed(int button)
    {
        if ((button == OK || button == APPLY) && !validateData(true, true)) {
            return;
        }
        d_status = button;
        fireButtonPressed(button);
        if (button == OK || button == CANCEL) {
            setVisible(false);
        }
    }
} //- class
