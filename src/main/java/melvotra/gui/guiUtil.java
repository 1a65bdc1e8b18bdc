/*
 * Swing helpers for a few jobs: taking listeners off a list or button and giving them back,
 * drawing a material's swatch as icons and putting it on a button, grouping buttons, copying an
 * image's pixels into a BufferedImage, and showing an error dialog. getIcons and initButton both
 * draw through getBufferedImage. initButton relies on getIcons returning its icons in the order of
 * the filters passed.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

public class guiUtil
{
    /** How an icon is drawn. */
    public static enum ImageFilter
    {
        NORMAL,
        DISABLED
    }

    /**
     * Takes the selection listeners from a list, and the item and action listeners from a button, so that selecting
     * by program tells nobody; restore() gives them back.
     */
    public static IListenerStripper stripListeners(Component comp)
    {
        // Each removal records a matching re-add, so restore puts every listener back in the order
        // it was taken. For a component that is neither a list nor a button, the list stays empty
        // and restore does nothing.
        List<Runnable> restore = new ArrayList<>();
        if (comp instanceof JList) {
            JList<?> list = (JList<?>) comp;
            for (ListSelectionListener l : list.getListSelectionListeners()) {
                list.removeListSelectionListener(l);
                restore.add(() -> list.addListSelectionListener(l));
            }
        }
        if (comp instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) comp;
            for (ItemListener l : button.getItemListeners()) {
                button.removeItemListener(l);
                restore.add(() -> button.addItemListener(l));
            }
            for (ActionListener l : button.getActionListeners()) {
                button.removeActionListener(l);
                restore.add(() -> button.addActionListener(l));
            }
        }
        return () -> restore.forEach(Runnable::run);
    }

    /**
     * The material's swatch, its diffuse texture or else its diffuse colour, inside a margin; one icon for each
     * filter. A null material gives an empty swatch.
     */
    public static Icon[] getIcons(IAdvancedMaterial mat, int width, int height, int margin, ImageFilter... filters)
    {
        // An ARGB image starts fully transparent, so a null material leaves an empty swatch.
        BufferedImage swatch = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (mat != null) {
            IMatAttrs attrs = mat.getAttributes();
            Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
            Graphics2D g = swatch.createGraphics();
            if (tex != null) {
                // The texture is scaled into the area inside the margin; for example, width 32,
                // height 20 and margin 2 give a 28 by 16 picture at 2, 2.
                g.drawImage(getBufferedImage(tex.image), margin, margin, width - 2 * margin, height - 2 * margin, null);
            } else {
                g.setColor(attrs.getDiffuseColorWithOpacity());
                g.fillRect(margin, margin, width - 2 * margin, height - 2 * margin);
            }
            g.setColor(Color.GRAY);
            // One less than the inner size because drawRect covers width plus one pixels, so the
            // grey outline stays inside the picture.
            g.drawRect(margin, margin, width - 2 * margin - 1, height - 2 * margin - 1);
            g.dispose();
        }
        Icon[] icons = new Icon[filters.length];
        for (int i = 0; i < filters.length; i++) {
            // Every icon is built from the one swatch; only DISABLED ones get GrayFilter's faded
            // copy.
            icons[i] = new ImageIcon(filters[i] == ImageFilter.DISABLED ? GrayFilter.createDisabledImage(swatch) : swatch);
        }
        return icons;
    }

    /** Shows the material's swatch with its name below. */
    public static void initButton(AbstractButton button, IAdvancedMaterial mat, int width, int height)
    {
        // Margin 0 makes the swatch fill the icon; index 0 is the normal icon and 1 the disabled
        // one, matching the filter order.
        Icon[] icons = getIcons(mat, width, height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
        button.setIcon(icons[0]);
        button.setDisabledIcon(icons[1]);
        button.setText(mat != null ? mat.getName() : Intl.intl("<No Material>"));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    /** Groups the buttons, leaving out the nulls. */
    public static ButtonGroup group(AbstractButton[] buttons)
    {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton button : buttons) {
            if (button != null) {
                group.add(button);
            }
        }
        return group;
    }

    public static BufferedImage getBufferedImage(IImage image)
    {
        if (image == null) {
            return null;
        }
        // Copies pixel by pixel as ARGB, so the result is a separate image holding the same
        // pixels.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                result.setRGB(x, y, image.getRGB(x, y));
            }
        }
        return result;
    }

    public static void showError(Component parent, String title, String msg, Exception e)
    {
        // The exception's message goes on a line of its own below msg.
        JOptionPane.showMessageDialog(parent, (e != null) ? msg + "\n" + e.getMessage() : msg, title,
                JOptionPane.ERROR_MESSAGE);
    }
} //- class
