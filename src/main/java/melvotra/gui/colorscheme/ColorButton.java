package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;
import melvotra.gui.guiPanel;

/**
 * A button showing a colour swatch; a click lets the user pick another colour, and the observers hear of it.
 */
public class ColorButton extends JButton
{
    private static final long serialVersionUID = 1L;
    private static final int SWATCH_WIDTH = 40, SWATCH_HEIGHT = 16;

    private final guiPanel.Comm d_comm = new guiPanel.Comm();
    private Color d_color = Color.WHITE;

    /** A button whose swatch has a black border of the given width. */
    public ColorButton(int border)
    {
        setIcon(new Icon()
        {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                g.setColor(Color.BLACK);
                g.fillRect(x, y, SWATCH_WIDTH, SWATCH_HEIGHT);
                g.setColor(d_color);
                g.fillRect(x + border, y + border, SWATCH_WIDTH - 2 * border, SWATCH_HEIGHT - 2 * border);
            }

            @Override
            public int getIconWidth() { return SWATCH_WIDTH; }

            @Override
            public int getIconHeight() { return SWATCH_HEIGHT; }
        });
        addActionListener(e -> {
            Color color = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
            if (color != null) {
                setColor(color);
                d_comm.changed(color);
            }
        });
    }

    public Color getColor()
    {
        return d_color;
    }

    public void setColor(Color color)
    {
        d_color = color;
        repaint();
    }

    /** The observer hears of each colour the user picks. */
    public void addObserver(Observer observer)
    {
        d_comm.addObserver(observer);
    }
} //- class
