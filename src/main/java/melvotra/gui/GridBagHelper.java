package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Lays out a container in rows of a label column and a component column. In the addRow methods the int is the
 * extra space above the row, the double the share of spare width the component takes (0: its preferred width).
 * Rows added after {@link #indent} stand further right.
 */
public class GridBagHelper
{
    public static enum Anchor
    {
        LEFT(GridBagConstraints.WEST),
        RIGHT(GridBagConstraints.EAST);

        final int anchor;

        private Anchor(int anchor)
        {
            this.anchor = anchor;
        }
    }

    private static final int GAP = 4;
    private static final int INDENT = 16;

    private final Container d_panel;
    private int d_row;
    private int d_indent;
    private boolean d_heightTaken;

    public GridBagHelper(Container panel)
    {
        this(panel, false);
    }

    /** With border, the panel gets an empty border around its rows. */
    public GridBagHelper(Container panel, boolean border)
    {
        d_panel = panel;
        panel.setLayout(new GridBagLayout());
        if (border && panel instanceof JComponent) {
            ((JComponent) panel).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }
    }

    public Container getPanel()
    {
        return d_panel;
    }

    public void indent()
    {
        d_indent += INDENT;
    }

    public void unindent()
    {
        d_indent -= INDENT;
    }

    public void addRow(String label, Component comp, int space)
    {
        addRow(new guiLabel(label), comp, space);
    }

    public void addRow(String label, Component comp, double weight)
    {
        addRow(new guiLabel(label), comp, weight);
    }

    public void addRow(Component label, Component comp, int space)
    {
        addRow(label, comp, space, 0.0);
    }

    public void addRow(Component label, Component comp, double weight)
    {
        addRow(label, comp, 0, weight);
    }

    public void addRow(Component label, Component comp, int space, double weight)
    {
        GridBagUtil.add(d_panel, label, 0, d_row, 1, 1, GAP + space, GAP + d_indent, 0, GAP,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_panel, comp, 1, d_row++, 1, 1, GAP + space, 0, 0, GAP,
                weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, weight, 0,
                GridBagConstraints.WEST);
    }

    /** A row of one component across both columns. */
    public void addRow(Component comp, int space)
    {
        addRow(comp, space, Anchor.LEFT);
    }

    public void addRow(Component comp, int space, Anchor anchor)
    {
        GridBagUtil.add(d_panel, comp, 0, d_row++, 2, 1, GAP + space, GAP + d_indent, 0, GAP,
                GridBagConstraints.NONE, 0, 0, anchor.anchor);
    }

    public void addRow(Component comp, int space, double weight)
    {
        GridBagUtil.add(d_panel, comp, 0, d_row++, 2, 1, GAP + space, GAP + d_indent, 0, GAP,
                weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, weight, 0,
                GridBagConstraints.WEST);
    }

    /** A row of one component filling both columns, taking the given weights {x, y}, padded by pad {x, y}. */
    public void addRow(Component comp, int[] pad, double[] weights)
    {
        d_panel.add(comp, new GridBagConstraints(0, d_row++, 2, 1, weights[0], weights[1], GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(GAP, GAP + d_indent, 0, GAP), pad[0], pad[1]));
        d_heightTaken |= weights[1] > 0;
    }

    /** A row of one component stretched across both columns. */
    public void addFilledRow(Component comp)
    {
        GridBagUtil.add(d_panel, comp, 0, d_row++, 2, 1, GAP, GAP + d_indent, 0, GAP,
                GridBagConstraints.HORIZONTAL, 1.0, 0);
    }

    /** A row of one component at the current indent, filling both columns with the given weights {x, y}. */
    public void addIdentRow(Component comp, double[] weights, int[] pad)
    {
        addRow(comp, pad, weights);
    }

    /** Ends the rows: unless a row takes the spare height, they keep to the top. */
    public void finalizeRows()
    {
        if (!d_heightTaken) {
            GridBagUtil.addVerticalGlue(d_panel);
        }
    }
} //- class
