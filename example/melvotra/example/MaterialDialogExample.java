/*
 * Runs the material dialog over a small in-memory database: Material holds a name, attributes and
 * a texture size, Image wraps a decoded picture, and MaterialDB keeps the material list and the
 * set the scene uses. Dialog answers the base dialog's actions by editing that list and reporting
 * each change to the shared Events object, then calling fire once per action. Load failures are
 * shown and turned into null, so a cancelled chooser and a bad file take the same path. main
 * builds two materials on the event thread and runs the dialog modally.
 */
package melvotra.example;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.ImageBtn;
import melvotra.image.IImage;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.gui.materialdlg.AMaterialDialog;
import melvotra.scene3d.gui.materialdlg.IImageBtnListener;
import melvotra.scene3d.gui.materialdlg.IMaterialDB;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Events;

/**
 * A caller of the material dialog: a database of a few materials, and the dialog subclassed to edit them.
 * Run: mvn -q compile && java -cp target/classes example/melvotra/example/MaterialDialogExample.java
 */
public class MaterialDialogExample
{
    /** A named material with its texture size. */
    public static class Material implements IAdvancedMaterial
    {
        private final String d_name;
        private IMatAttrs d_attrs;
        /**
         * New materials measure one meter by one meter until setSize is called.
         */
        private UnitDouble d_width = new UnitDouble(1, SI.METER), d_height = new UnitDouble(1, SI.METER);

        public Material(String name, IMatAttrs attrs)
        {
            d_name = name;
            d_attrs = attrs;
        }

        @Override public String getName() { return d_name; }
        @Override public IMatAttrs getAttributes() { return d_attrs; }
        @Override public void setAttributes(IMatAttrs attrs) { d_attrs = attrs; }
        @Override public UnitDouble getWidth() { return d_width; }
        @Override public UnitDouble getHeight() { return d_height; }

        @Override
        public void setSize(UnitDouble width, UnitDouble height)
        {
            d_width = width;
            d_height = height;
        }

        @Override
        public Material clone()
        {
            // The copy shares the attribute and size objects with this one, and since equals is
            // not overridden it is a different key in MaterialDB.used, so a clone of a used
            // material is not counted as used.
            Material copy = new Material(d_name, d_attrs);
            copy.setSize(d_width, d_height);
            return copy;
        }
    }

    /** An image in memory, read from a file with ImageIO or drawn. */
    public static class Image implements IImage
    {
        private final String d_filename;
        private final BufferedImage d_image;

        public Image(String filename, BufferedImage image)
        {
            d_filename = filename;
            d_image = image;
        }

        public static Image load(File file) throws IOException
        {
            // ImageIO.read gives null when no installed reader can decode the file; turning that
            // into an IOException gives callers one failure path.
            BufferedImage image = ImageIO.read(file);
            if (image == null) throw new IOException("Not an image: " + file);
            return new Image(file.getPath(), image);
        }

        @Override public String getFilename() { return d_filename; }
        @Override public int getWidth() { return d_image.getWidth(); }
        @Override public int getHeight() { return d_image.getHeight(); }
        @Override public int getRGB(int x, int y) { return d_image.getRGB(x, y); }
    }

    /** The materials, and those that the scene uses. */
    public static class MaterialDB implements IMaterialDB
    {
        public final List<Material> materials = new ArrayList<>();
        public final Set<Material> used = new HashSet<>();

        @Override
        public <T> Collection<T> flatten(Class<T> type)
        {
            // Filters by runtime type, so flatten(Material.class) returns every material in list
            // order, and a type that no Material is an instance of gives an empty list.
            return materials.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }

    public static class Dialog extends AMaterialDialog<Material, MaterialDB>
    {
        private static final long serialVersionUID = 1L;
        private final Events d_events;
        /**
         * Folder the chooser starts in; null until the image button listener's setDefaultFile sets
         * it, and JFileChooser then opens the user's default folder.
         */
        private File d_dir;

        public Dialog(JFrame parent, Events events, MaterialDB db, Material init)
        {
            super(parent, "Materials", events, Material.class, db, init, true);
            d_events = events;
        }

        /** Lets the user pick an image file; null when cancelled. */
        protected File chooseImageFile()
        {
            JFileChooser chooser = new JFileChooser(d_dir);
            // The filters come as a flat array of pairs, extension at the even index and its
            // description after it, so the loop steps by two and the array needs an even length.
            String[] filters = d_texDB.getFileFilters();
            for (int i = 0; i < filters.length; i += 2)
                chooser.addChoosableFileFilter(new FileNameExtensionFilter(filters[i + 1], filters[i]));
            return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        }

        private Image loadImage(File file)
        {
            try {
                return Image.load(file);
            } catch (IOException e) {
                showException(e, "Could not load " + file);
                return null;
            }
        }

        /**
         * Each change to the list is reported to d_events before fire, the same order actionRemove
         * and actionRemoveUnused keep.
         */
        private void add(Material mat)
        {
            d_texDB.materials.add(mat);
            d_events.added(mat);
            d_events.fire();
        }

        @Override
        protected void actionNew(ActionEvent e)
        {
            // The name counts the list before this add, plus one: with two materials the new one
            // is "Material 3", and after a removal a name can repeat.
            add(new Material("Material " + (d_texDB.materials.size() + 1), newAttrs(null)));
        }

        @Override
        protected void actionImport(ActionEvent e)
        {
            File file = chooseImageFile();
            Image image = (file != null) ? loadImage(file) : null;
            // The material takes the file's name without its folder, and a repeated texture of the
            // image under the name "uvset".
            if (image != null) add(new Material(file.getName(), newAttrs(Texture.repeated(image, "uvset"))));
        }

        @Override
        protected void actionRemove(ActionEvent e)
        {
            d_texDB.materials.remove(d_choice);
            d_events.removed(d_choice);
            d_events.fire();
        }

        @Override
        protected void actionRemoveUnused(ActionEvent e)
        {
            // Iterates over a copy because removing from the list inside a loop over it would
            // throw ConcurrentModificationException; fire runs once after all removals, even when
            // none happened.
            for (Material mat : new ArrayList<>(d_texDB.materials)) {
                if (!d_texDB.used.contains(mat)) {
                    d_texDB.materials.remove(mat);
                    d_events.removed(mat);
                }
            }
            d_events.fire();
        }

        @Override
        protected void commitMaterial(IAdvancedMaterial base, IMatAttrs attrs, Component comp)
        {
            // Only the attributes are replaced; the material's size stays as it was.
            base.setAttributes(attrs);
        }

        @Override
        protected IImageBtnListener getImageBtnListener()
        {
            return new IImageBtnListener()
            {
                @Override
                public void setDefaultFile(File file) { d_dir = file; }

                @Override
                public boolean chooseNewImage(ImageBtn imgBtn, String name)
                {
                    File file = chooseImageFile();
                    Image image = (file != null) ? loadImage(file) : null;
                    if (image != null) imgBtn.setImage(image);
                    // True only when a file was chosen and decoded, by which point the button
                    // already has its new image.
                    return image != null;
                }
            };
        }

        @Override
        protected IUnitSrc getLengthUnit() { return () -> SI.METER; }

        /**
         * One percent as a scaled unitless unit, so a value of 50 in it equals 0.5.
         */
        @Override
        protected IUnitSrc getPercentageUnit() { return () -> Unit.ONE.times(0.01); }

        @Override
        protected IUnitSrc getUnitlessUnit() { return () -> Unit.ONE; }
    }

    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() -> {
            // A 64 by 64 checkerboard of 8-pixel cells: i walks the 64 cells, column i % 8 and row
            // i / 8, and the parity of their sum picks the colour; i = 9 is column 1, row 1, sum
            // 2, so dark grey.
            BufferedImage checker = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = checker.createGraphics();
            for (int i = 0; i < 64; i++) {
                g.setColor((i % 8 + i / 8) % 2 == 0 ? Color.DARK_GRAY : Color.ORANGE);
                g.fillRect(i % 8 * 8, i / 8 * 8, 8, 8);
            }
            g.dispose();

            MaterialDB db = new MaterialDB();
            // Brick starts selected and is the only used material, so Remove Unused would drop
            // Checker and keep Brick.
            Material brick = new Material("Brick", new MatAttrs(IMatAttrs.DIFFUSE_COLOR, new Color(170, 60, 40))
                    .applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE));
            db.materials.add(brick);
            db.materials.add(new Material("Checker", new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE,
                    Texture.repeated(new Image(null, checker), "uvset"))));
            db.used.add(brick);

            // The frame is never shown; it only parents the dialog and is disposed once doModal
            // returns.
            JFrame frame = new JFrame("melvotra example");
            Dialog dialog = new Dialog(frame, new Events(), db, brick);
            dialog.doModal();
            Material chosen = dialog.getSelectedEntry();
            System.out.println("Chosen: " + (chosen != null ? chosen.getName() : "none"));
            frame.dispose();
        });
    }
}
