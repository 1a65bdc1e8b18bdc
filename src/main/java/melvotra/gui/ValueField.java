package melvotra.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JTextField;

import melvotra.Intl;
import melvotra.gui.format.AFormat;

/**
 * A text field for a value, formatted and parsed through an {@link AFormat}. The user commits the text with Enter
 * or by leaving the field; the commit listeners hear of each changed text, valid or not.
 */
public class ValueField<T> extends JTextField
{
    private static final long serialVersionUID = 1L;

    private final AFormat<T> d_format;
    private final Predicate<T> d_valid;
    private final List<PropertyChangeListener> d_commitListeners = new ArrayList<>();
    private String d_committed = "";

    /** A field whose values are valid when not null and accepted by valid. */
    public ValueField(AFormat<T> format, Predicate<T> valid)
    {
        super(8);
        d_format = format;
        d_valid = valid;
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                commit();
            }
        });
    }

    /** The value of the text, or null when it is not valid. */
    @SuppressWarnings("unchecked")
    public T getValue()
    {
        try {
            return (T) d_format.parseObject(getText());
        } catch (ParseException e) {
            return null;
        }
    }

    public void setValue(T value)
    {
        setText(d_format.format(value));
        d_committed = getText();
    }

    public void addValueCommitListener(PropertyChangeListener listener)
    {
        d_commitListeners.add(listener);
    }

    /** Why the text is not a valid value, or null when it is. */
    public String getError()
    {
        T value = getValue();
        if (value == null) {
            return String.format(Intl.intl("\"%s\" is not a valid value."), getText());
        }
        if (!d_valid.test(value)) {
            return String.format(Intl.intl("%s is out of range."), getText());
        }
        return null;
    }

    private void commit()
    {
        if (getText().equals(d_committed)) {
            return;
        }
        PropertyChangeEvent evt = new PropertyChangeEvent(this, "value", d_committed, getText());
        d_committed = getText();
        for (PropertyChangeListener listener : new ArrayList<>(d_commitListeners)) {
            listener.propertyChange(evt);
        }
    }
} //- class
