package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagUtil
{
    /** Adds the component to a container laid out by a GridBagLayout, centred in its cells. */
    public static void add(Container cont, Component comp, int x, int y, int width, int height,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty)
    {
        add(cont, comp, x, y, width, height, top, left, bottom, right, fill, weightx, weighty,
                GridBagConstraints.CENTER);
    }

    public static void add(Container cont, Component comp, int x, int y, int width, int height,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor)
    {
        cont.add(comp, new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0));
    }

    /** Adds a row below all others that takes the spare height, so the rows keep to the top. */
    public static void addVerticalGlue(Container cont)
    {
        GridBagLayout layout = (GridBagLayout) cont.getLayout();
        int row = 0;
        for (Component comp : cont.getComponents()) {
            GridBagConstraints c = layout.getConstraints(comp);
            row = Math.max(row, c.gridy + c.gridheight);
        }
        add(cont, Box.createVerticalGlue(), 0, row, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0, 1);
    }
} //- class
