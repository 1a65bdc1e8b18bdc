/*
 * Drives the example material dialog through its Swing components without showing it. A database
 * of three materials is opened in the dialog, and components are found by the text of the label or
 * button before them. Edits are made by setting field text and firing the field's action. Results
 * are read from the materials, from the editor's preview object and from painted preview pixels.
 * Save prompts and image choices are answered through TestDialog, so each test queues one answer
 * per prompt it expects; message boxes are closed by a helper thread.
 */
package melvotra.scene3d.gui.materialdlg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.jscience.physics.units.SI;

import melvotra.example.MaterialDialogExample.Dialog;
import melvotra.example.MaterialDialogExample.Material;
import melvotra.example.MaterialDialogExample.MaterialDB;
import melvotra.gui.Application;
import melvotra.gui.ImageBtn;
import melvotra.gui.ValueField;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.image.TestImage;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;
import melvotra.util.Events;

class AMaterialDialogTest
{
    /**
     * Temporary 4x4 PNG, written once for all tests and returned whenever the dialog asks for an
     * image file.
     */
    static File png;
    final TestImage image = new TestImage("/tex/apple.png", 4, 4, 0xFF00FF00);
    final MaterialDB db = new MaterialDB();
    final Material zebra = new Material("Zebra", new MatAttrs(IMatAttrs.DIFFUSE_COLOR, Color.BLUE));
    final Material apple = new Material("Apple", new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE, Texture.repeated(image, "uvset")));
    /**
     * Starts from the attributes the dialog itself gives a new material; the advanced test reads
     * these as defaults.
     */
    final Material brick = new Material("brick", AMaterialDialog.newAttrs(null));
    /**
     * Answers handed out in order by showConfirm. Queue.remove throws on an empty queue, so an
     * unexpected prompt fails the test.
     */
    final Queue<Integer> answers = new ArrayDeque<>();

    /** The example's dialog, answering the save question and choosing the image file as the test says. */
    class TestDialog extends Dialog
    {
        private static final long serialVersionUID = 1L;

        TestDialog(Material init)
        {
            super(null, new Events(), db, init);
        }

        /**
         * Takes the next queued answer instead of asking the user.
         */
        @Override
        public int showConfirm() { return answers.remove(); }

        @Override
        protected File chooseImageFile() { return png; }
    }

    @BeforeAll
    static void writeImageFile() throws Exception
    {
        png = File.createTempFile("red", ".png");
        png.deleteOnExit();
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // Only the top-left pixel is set; the rest stay fully transparent.
        red.setRGB(0, 0, 0xFFFF0000);
        ImageIO.write(red, "png", png);
    }

    @BeforeEach
    void fillDB()
    {
        db.materials.addAll(List.of(zebra, apple, brick));
        zebra.setSize(new UnitDouble(2, SI.METER), new UnitDouble(0.5, SI.METER));
        // The view choice is an application preference that outlives each test, and the sorting
        // test switches it to icons. Resetting it here makes each test start from the list view.
        Application.getApp().setPreference(AMaterialDialog.MATERIAL_DLG_VIEW, AMaterialDialog.LIST_OPTION);
    }

    /** The components of the type below root, in the order they were added. */
    static <T> List<T> all(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Descends depth first, so results keep the order components were added. Contents of a
            // CellRendererPane are skipped so that renderer components used by lists are not
            // matched as controls.
            if (c instanceof Container && !(c instanceof CellRendererPane)) found.addAll(all((Container) c, type));
        }
        return found;
    }

    static String text(Component c)
    {
        // Returns null for components with no label or button text, which the filters treat as no
        // match.
        return c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
    }

    /** The first component of the type (with the text, unless null) after the label or button with the title. */
    static <T extends Component> T after(Container root, String title, Class<T> type, String text)
    {
        List<Component> comps = all(root, Component.class);
        // Finds the first component whose text is the title, then searches only the components
        // after it. get throws if either is absent, so a missing control fails the test at once.
        int ix = comps.indexOf(comps.stream().filter(c -> title.equals(text(c))).findFirst().get());
        return type.cast(comps.subList(ix + 1, comps.size()).stream()
                .filter(c -> type.isInstance(c) && (text == null || text.equals(text(c)))).findFirst().get());
    }

    static AbstractButton button(Container root, String text)
    {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static void edit(ValueField<?> field, String text)
    {
        field.setText(text);
        // Firing the field's action commits the typed text, the same way pressing Enter does in a
        // text field.
        field.postActionEvent();
    }

    static AMaterialDialog.EditorPnl editor(Container dlg)
    {
        return all(dlg, AMaterialDialog.EditorPnl.class).get(0);
    }

    static double opacity(Material mat)
    {
        return mat.getAttributes().getValue(MatChannel.OPACITY);
    }

    static int pixel(Component preview, int x, int y)
    {
        // Paints the preview at 200x150 into an offscreen image, so (100, 75) is the centre and
        // (199, 149) the bottom-right corner.
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
        preview.setSize(200, 150);
        preview.paint(img.getGraphics());
        return img.getRGB(x, y);
    }

    /** Runs the action while another thread closes the message it shows; returns the message. */
    static String dismiss(Runnable action) throws InterruptedException
    {
        // One-element array so the closer thread can hand back the message text it saw.
        String[] msg = { null };
        Thread closer = new Thread(() -> {
            // Polls every 50 ms for at most 200 rounds, about ten seconds, and stops once a
            // message has been seen. If none appears, null is returned.
            for (int i = 0; i < 200 && msg[0] == null; i++) {
                for (Window w : Window.getWindows()) {
                    // Only showing windows are searched, so hidden dialogs left from earlier steps
                    // are ignored.
                    for (JOptionPane pane : w.isShowing() ? all(w, JOptionPane.class) : List.<JOptionPane>of()) {
                        msg[0] = String.valueOf(pane.getMessage());
                        // The pane is answered on the event thread through invokeLater, where
                        // Swing components are meant to be changed.
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        // The action runs on the calling thread, so a modal message it opens holds it until the
        // closer answers. join then waits for the closer to end.
        action.run();
        closer.join();
        return msg[0];
    }

    @Test
    void listsMaterialsSortedInBothViews()
    {
        TestDialog dlg = new TestDialog(zebra);
        JList<?> list = all(dlg, JList.class).get(0);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) listed.add(list.getModel().getElementAt(i));
        // The list starts with a null entry for no material, followed by names sorted without
        // regard to case, so lower-case brick falls between Apple and Zebra.
        assertEquals(Arrays.asList(null, apple, brick, zebra), listed);
        assertSame(zebra, list.getSelectedValue());

        // Choosing the icon view stores it in the preferences, and the next dialog reads it when
        // built.
        button(dlg, "Icons").doClick();
        assertEquals(AMaterialDialog.ICONS_OPTION, Application.getApp().getPreference(AMaterialDialog.MATERIAL_DLG_VIEW));
        TestDialog next = new TestDialog(apple);
        assertTrue(button(next, "Icons").isSelected());
        for (TestDialog d : List.of(dlg, next)) {
            List<JToggleButton> icons = all(d, JToggleButton.class);
            // The view switch buttons are radio buttons, which are also toggle buttons, so they
            // are removed to leave only the material icons.
            icons.removeIf(b -> b instanceof JRadioButton);
            assertEquals(List.of("<No Material>", "Apple", "brick", "Zebra"), icons.stream().map(JToggleButton::getText).toList());
            // The initial material is the selected icon: Zebra at index 3 in the first dialog and
            // Apple at index 1 in the second.
            assertTrue(icons.get(d == dlg ? 3 : 1).isSelected());
        }
    }

    @Test
    void selectionShowsTheMaterial()
    {
        TestDialog dlg = new TestDialog(null);
        // With no material selected, there is nothing to remove.
        assertFalse(button(dlg, "Remove...").isEnabled());
        JList<?> list = all(dlg, JList.class).get(0);
        list.setSelectedValue(zebra, false);
        assertSame(zebra, dlg.getSelectedEntry());
        assertTrue(button(dlg, "Remove...").isEnabled());
        assertEquals("Zebra", after(dlg, "Name:", JLabel.class, null).getText());
        // Sizes show in metres as set in fillDB: 2 and 0.5.
        assertEquals("2", after(dlg, "Texture Width:", ValueField.class, null).getText());
        assertEquals("0.5", after(dlg, "Texture Height:", ValueField.class, null).getText());
        assertEquals(Color.BLUE, after(dlg, "Diffuse/Albedo", ColorButton.class, null).getColor());
        // Opacity is shown as a percentage, so the unset opacity of 1.0 appears as 100.
        assertEquals("100", after(dlg, "Opacity", ValueField.class, null).getText());
        JTabbedPane previews = all(dlg, JTabbedPane.class).get(0);
        // The first preview tab is checked at its centre and the second at its top-left corner;
        // both show the diffuse colour.
        assertEquals(Color.BLUE.getRGB(), pixel(previews.getComponentAt(0), 100, 75));
        assertEquals(Color.BLUE.getRGB(), pixel(previews.getComponentAt(1), 0, 0));

        list.setSelectedValue(apple, false);
        // A textured material switches the diffuse choice to the texture radio button and puts the
        // image into the image button.
        assertTrue(after(dlg, "Diffuse/Albedo", JRadioButton.class, "Texture Image:").isSelected());
        assertSame(image, after(dlg, "Diffuse/Albedo", ImageBtn.class, null).getImage());
        assertEquals(0xFF00FF00, pixel(previews.getComponentAt(0), 100, 75));
        assertEquals(0xFF00FF00, pixel(previews.getComponentAt(1), 199, 149));

        // A further textured material, added to the database only now; a dialog opened on it must
        // select it.
        Material plain = new Material("Plain", new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE,
                Texture.repeated(new TestImage("plain.png", 4, 4, 0), "uvset")));
        db.materials.add(plain);
        assertSame(plain, new TestDialog(plain).getSelectedEntry());
    }

    @Test
    void editsCommitOrAskToSave()
    {
        TestDialog dlg = new TestDialog(zebra);
        JList<?> list = all(dlg, JList.class).get(0);
        AMaterialDialog.EditorPnl ed = editor(dlg);
        ValueField<?> opacityFld = after(dlg, "Opacity", ValueField.class, null);
        // Edits change only the editor's preview copy. The material keeps its opacity of 1.0 until
        // Apply.
        edit(opacityFld, "50");
        assertTrue(ed.isModified());
        assertEquals(0.5, ed.d_previewObj.getAttributes().getValue(MatChannel.OPACITY), 0.01);
        assertEquals(1.0, opacity(zebra));
        button(dlg, "Apply").doClick();
        assertEquals(0.5, opacity(zebra), 0.01);

        edit(after(dlg, "Texture Width:", ValueField.class, null), "3");
        // Queued before switching, because changing the selection with unsaved edits asks whether
        // to save. YES commits the width of 3 to zebra before brick is shown.
        answers.add(JOptionPane.YES_OPTION);
        list.setSelectedValue(brick, false);
        assertEquals(3, zebra.getWidth().getValue(SI.METER));
        assertSame(brick, dlg.getSelectedEntry());

        edit(opacityFld, "20");
        // NO discards the edit, so brick keeps full opacity while the selection still moves to
        // zebra.
        answers.add(JOptionPane.NO_OPTION);
        list.setSelectedValue(zebra, false);
        assertEquals(1.0, opacity(brick));
        assertSame(zebra, dlg.getSelectedEntry());

        edit(opacityFld, "10");
        // CANCEL keeps the edited material selected and puts the list selection back on zebra. Its
        // committed opacity stays at 0.5.
        answers.add(JOptionPane.CANCEL_OPTION);
        list.setSelectedValue(brick, false);
        assertSame(zebra, dlg.getSelectedEntry());
        assertSame(zebra, list.getSelectedValue());
        assertEquals(0.5, opacity(zebra), 0.01);

        dlg.setVisible(true);
        edit(opacityFld, "10");
        answers.add(JOptionPane.YES_OPTION);
        // Closing the window with unsaved edits also asks; YES saves the 10 percent and hides the
        // dialog.
        dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
        assertEquals(0.1, opacity(zebra), 0.01);
        assertFalse(dlg.isVisible());

        edit(opacityFld, "30");
        // OK commits the edit without asking. The empty queue shows that each queued answer was
        // used by exactly one prompt and that OK took none.
        button(dlg, "OK").doClick();
        assertEquals(0.3, opacity(zebra), 0.01);
        assertTrue(answers.isEmpty());
    }

    @Test
    void advancedMaterialsLoadAndSave() throws Exception
    {
        TestDialog dlg = new TestDialog(brick);
        AMaterialDialog.EditorPnl ed = editor(dlg);
        // The advanced dialog is built as an inner instance of the editor and works on the
        // editor's preview object.
        AMaterialDialog.EditorPnl.AdvancedMaterialsDlg adv = ed.new AdvancedMaterialsDlg(dlg, ed.d_previewObj);
        // These are the defaults of a new material: ambient taken from diffuse, and DirectX
        // normals switched on.
        assertTrue(after(adv, "Ambient", JRadioButton.class, "From Diffuse/Albedo").isSelected());
        assertTrue(button(adv, "Y-Down (DirectX) Normals").isSelected());
        after(adv, "Ambient", JRadioButton.class, "Color:").doClick();
        // Choosing a texture radio button asks for an image file, which TestDialog answers with
        // the temporary PNG, as the emissive filename check below confirms.
        after(adv, "Emissive", JRadioButton.class, "Texture Image:").doClick();
        after(adv, "Normal", JRadioButton.class, "Texture Image:").doClick();
        after(adv, "Displacement/Height", JRadioButton.class, "Texture Image:").doClick();
        // Index 1 of the workflow list is expected to be METALLIC.
        after(adv, "Workflow:", JComboBox.class, null).setSelectedIndex(1);
        // Entered as 40 percent, the metallic value reads back as 0.4.
        edit(after(adv, "Metallic", ValueField.class, null), "40");
        // The advanced Apply writes into the preview object only; the main Apply below copies it
        // into brick.
        button(adv, "Apply").doClick();

        IMatAttrs attrs = ed.d_previewObj.getAttributes();
        assertEquals(MatChannel.AMBIENT, attrs.getRedirect(MatChannel.AMBIENT));
        assertEquals(png.getPath(), attrs.getTexture(MatChannel.EMISSIVE).image.getFilename());
        assertNotNull(attrs.getTexture(MatChannel.NORMAL));
        assertNotNull(attrs.getTexture(MatChannel.PARALLAX));
        assertEquals(IMatAttrs.Workflow.METALLIC, attrs.getWorkflow());
        assertEquals(0.4, attrs.getValue(MatChannel.METALLIC), 0.01);
        assertEquals(IMatAttrs.OPT_USE_DX_NORMALS, attrs.getOptions());
        button(dlg, "Apply").doClick();
        assertEquals(attrs, brick.getAttributes());

        TestDialog other = new TestDialog(zebra);
        AMaterialDialog.EditorPnl ed2 = editor(other);
        AMaterialDialog.EditorPnl.AdvancedMaterialsDlg adv2 = ed2.new AdvancedMaterialsDlg(other, ed2.d_previewObj);
        after(adv2, "Displacement/Height", JRadioButton.class, "Texture Image:").doClick();
        // Applying a parallax texture to zebra brings up a warning, which dismiss closes and
        // returns.
        String warning = dismiss(() -> button(adv2, "Apply").doClick());
        assertTrue(warning.startsWith("Parallax maps will create incorrect lighting"), warning);
        // After the warning, the parallax texture is not stored.
        assertNull(ed2.d_previewObj.getAttributes().getTexture(MatChannel.PARALLAX));

        // opened again for the next material, the dialog loads it without marking it modified
        TestDialog third = new TestDialog(zebra);
        AMaterialDialog.EditorPnl ed3 = editor(third);
        // Changing the normal/bump choice leaves an unsaved edit, so switching to apple asks to
        // save, and the queued NO answers that prompt.
        after(ed3.new AdvancedMaterialsDlg(third, ed3.d_previewObj), "Normal/Bump:", JComboBox.class, null).setSelectedIndex(1);
        answers.add(JOptionPane.NO_OPTION);
        all(third, JList.class).get(0).setSelectedValue(apple, false);
        ed3.new AdvancedMaterialsDlg(third, ed3.d_previewObj);
        assertFalse(ed3.isModified());
    }

    @Test
    void actionsReportTheirChangesThroughEvents()
    {
        TestDialog dlg = new TestDialog(null);
        JList<?> list = all(dlg, JList.class).get(0);
        button(dlg, "New...").doClick();
        Material added = dlg.getSelectedEntry();
        // With three materials already present, the new one is expected to be named Material 4 and
        // to become the selection.
        assertEquals("Material 4", added.getName());
        assertSame(added, list.getSelectedValue());

        // Import turns the chosen PNG into a new material named after the file and places it fifth
        // in the database; the selection stays on the added material.
        button(dlg, "Import...").doClick();
        // Six rows: the no-material entry plus five materials.
        assertEquals(6, list.getModel().getSize());
        assertSame(added, dlg.getSelectedEntry());
        assertEquals(png.getName(), db.materials.get(4).getName());

        button(dlg, "Remove...").doClick();
        // Removing the selected material leaves nothing selected.
        assertNull(dlg.getSelectedEntry());
        assertFalse(db.materials.contains(added));
        assertEquals(5, list.getModel().getSize());

        db.used.add(zebra);
        // Only zebra is marked used, so the others are removed, leaving the no-material row and
        // zebra.
        button(dlg, "Remove Unused...").doClick();
        assertEquals(2, list.getModel().getSize());
        assertSame(zebra, list.getModel().getElementAt(1));
    }

    @Test
    void refusedValuesAreNotCommitted() throws Exception
    {
        TestDialog dlg = new TestDialog(zebra);
        JList<?> list = all(dlg, JList.class).get(0);
        AMaterialDialog.EditorPnl ed = editor(dlg);
        ValueField<?> opacityFld = after(dlg, "Opacity", ValueField.class, null);
        // The editor is marked modified, but the preview keeps 1.0, since 150 is refused.
        edit(opacityFld, "150");
        assertTrue(ed.isModified());
        assertEquals(1.0, ed.d_previewObj.getAttributes().getValue(MatChannel.OPACITY));
        answers.add(JOptionPane.YES_OPTION);
        // Saving on the switch validates the value. The refusal message is read and dismissed, the
        // switch is abandoned and zebra is left unchanged.
        String warning = dismiss(() -> list.setSelectedValue(brick, false));
        assertEquals("150 is out of range.", warning);
        assertSame(zebra, dlg.getSelectedEntry());
        assertEquals(1.0, opacity(zebra));

        opacityFld.setText("abc");
        // Text that is not a number also fails validation.
        assertFalse(ed.validateData(false, false));
    }
}
