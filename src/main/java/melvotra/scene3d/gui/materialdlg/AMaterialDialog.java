/*
 * Presents a material database as a selectable list or icon grid beside an editor for the chosen
 * material, and writes edits back through subclass hooks. The constructor builds the layout, fills
 * the list from d_texDB, then selects init through setChoice, which reloads the editor from a
 * clone of the material. Field edits mark the editor modified; its observer validates them and
 * applies them to that clone so the previews update live. Apply and OK hand the clone's size and
 * attributes to commitMaterial. Switching material or closing with unsaved edits asks whether to
 * save, and update(Events) keeps the list in step with database additions and removals.
 */
package melvotra.scene3d.gui.materialdlg;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.DlgListener;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IListenerStripper;
import melvotra.gui.ImageBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Material dialog for material style selection.
 * 
 * @param <TMaterial>
 *            material type
 * @param <TMatDB>
 *            material database type
 */
public abstract class AMaterialDialog<TMaterial extends IAdvancedMaterial, TMatDB extends IMaterialDB>
	extends guiDialog implements IEventObserver, DlgListener
{
    private static final long serialVersionUID = 1L;

	// Preference key of the selected view
	public static final String MATERIAL_DLG_VIEW = "MaterialDlg.View";

	// View preference values
	public static final String LIST_OPTION = "list option";
	/**
	 * Both values are stored under MATERIAL_DLG_VIEW. IconsPanel writes the pref string of the
	 * view the user picks and matches it again when it is built; a missing or unknown value falls
	 * back to the first view, the list.
	 */
	public static final String ICONS_OPTION = "icons option";

	//---
	// Types
	//---

	/**
	* @param diffTex	diffuse texture
	* @return the default material attributes
	*/
	protected static MatAttrs newAttrs(Texture diffTex)
	{
		// The options value ORs OPT_USE_DX_NORMALS into the property's default, so the default's
		// other bits stay set. The ambient channel is redirected to diffuse, so ambient takes its
		// look from the diffuse texture unless the user changes it.
		return new MatAttrs(
				IMatAttrs.DIFFUSE_TEXTURE, diffTex,
				IMatAttrs.AMBIENT_REDIRECT, MatChannel.DIFFUSE,
				IMatAttrs.OPTIONS, IMatAttrs.OPTIONS.defVal | IMatAttrs.OPT_USE_DX_NORMALS);
	}

	//---
	// Members
	//---

	// The material class
	private final Class<TMaterial> d_materialClass;

	// Materials
	protected List<TMaterial> d_materials;

	// Selected material
	protected TMaterial d_choice;

	// The material database
	protected final TMatDB d_texDB;

	// Editor panel
	private final EditorPnl d_editor;

	// Selection type
	private final IconsPanel d_iconsPanel;

	// Remove buttons
	private final JButton d_removeBtn;
	/**
	 * Unlike d_removeBtn, which setChoice enables only while a material is selected, this button
	 * is never disabled here.
	 */
	private final JButton d_removeUnusedBtn;

 	//---
	// Abstract Methods
	//---

	// Called when new button is pressed
	protected abstract void actionNew(ActionEvent actionEvent);

	// Called when import button is pressed
	protected abstract void actionImport(ActionEvent actionEvent);

	// Called when remove unused button is pressed
	protected abstract void actionRemoveUnused(ActionEvent actionEvent);

	// Called when remove button is pressed
	protected abstract void actionRemove(ActionEvent actionEvent);

	// Called to commit a changed material
	protected abstract void commitMaterial(IAdvancedMaterial base, IMatAttrs attrs, Component comp);

	// Gets the image button listener
	protected abstract IImageBtnListener getImageBtnListener();

	// Gets the length unit
	protected abstract IUnitSrc getLengthUnit();

	// Gets the percentage unit
	protected abstract IUnitSrc getPercentageUnit();

	// Gets the unitless unit
	protected abstract IUnitSrc getUnitlessUnit();

	//---
	// Constructors & Destructors
	//---
	
	// Constructor
	public AMaterialDialog(JFrame parent, String title, Events events,
		Class<TMaterial> materialClass, TMatDB texDB, TMaterial init, boolean includeNull)
	{
		// OK, CANCEL and APPLY are bit flags ORed together to choose the dialog's buttons.
		super(parent, title, OK | CANCEL | APPLY);
		super.setResizable(true);

		// Initialize members
		d_materialClass = materialClass;
		// The selection stays null until setChoice(init) at the end of the constructor. setChoice
		// uses d_removeBtn, d_iconsPanel and d_editor, so all three must exist before it runs.
		d_choice = null;
		d_texDB = texDB;

		// Create the edit panel.
		d_editor = new EditorPnl(this);

        // Add the remove buttons
        d_removeBtn = new JButton(new RemoveAction());
        d_removeUnusedBtn = new JButton(new RemoveUnusedAction());

        // Add the import/new buttons
        JButton importBtn = new JButton(new ImportAction());
        JButton newBtn = new JButton(new NewAction());

		// Create the selection panel
        d_iconsPanel = new IconsPanel(d_editor);
        // The preferred size sets the initial width of the left side of the split pane.
        d_iconsPanel.setPreferredSize(new Dimension(200, 400));

        // Left options panel
		guiPanel leftPanel = new guiPanel();
		GridBagHelper gb = new GridBagHelper(leftPanel);
		// Only the icons row gets weights of 1.0, so extra height goes to the material views and
		// the four buttons below keep their natural height.
		gb.addRow(d_iconsPanel, new int[] { 0, 1 }, new double[] { 1.0, 1.0} );
		gb.addFilledRow(newBtn);
		gb.addFilledRow(importBtn);
		gb.addFilledRow(d_removeBtn);
		gb.addFilledRow(d_removeUnusedBtn);

		// Create the split pane
		JSplitPane splitPane = new JSplitPane(
			JSplitPane.HORIZONTAL_SPLIT, leftPanel, d_editor);

		// Get the dialog pane.
		Container content = super.getDialogPane();
		content.setLayout(new GridBagLayout());
		
		// Add the split pane
		GridBagUtil.add(content, splitPane, 0, 0, 3, 1,
			0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);

        // Add dialog listener.
        addDlgListener(this);

        // Setup default close operation and close listener.
        CloseListener closeLis = new CloseListener();
        // Escape and the window close box both go to CloseListener, which fires CLOSE so
        // closePressed can ask about unsaved edits. With DO_NOTHING_ON_CLOSE and the inherited
        // cancel listener removed, closing the window neither hides the dialog directly nor
        // cancels it.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().unregisterKeyboardAction(ks);
        getRootPane().registerKeyboardAction(closeLis, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        removeWindowListener(d_cancelListener);
        addWindowListener(closeLis);

		// Add event listener.
		events.addObserver(this);

		// Add selection listener.
		d_iconsPanel.addItemListener(new ItemListener() {
			// Receives selections from whichever view is showing, because IconsPanel registers
			// this listener with both views. Deselect events and a reselect of the current
			// material are ignored before any prompt is shown.
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Don't handle deselects
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				// Get the new material.
				TMaterial newMat = (TMaterial) e.getItem();

				// Ignore the same material.
				if (newMat == d_choice)
					return;

				// Get the edit object.
				if (d_choice != null && d_editor.isModified()) {
					// Request confirmation (items were modified).
					int option = showConfirm();

					// Handle the option.
					switch (option) {
					// Yes: validate and commit the current edits first. If validation fails, the
					// previous material is selected again and the switch is abandoned.
					case JOptionPane.YES_OPTION:
						// Commit the changes.
						boolean isValid = handleYes();

						// Reset selection if not valid.
						if (!isValid) {
							// setChoice on the old material selects it again in the view and
							// reloads the editor from the stored material.
							setChoice(d_choice);
							return;
						}

						// Update selection
						setChoice(newMat);
						break;
					// No: the edits are dropped, because setChoice reloads the editor from the
					// newly selected material.
					case JOptionPane.NO_OPTION:
						setChoice(newMat);
						break;
					// Cancel or a closed prompt: the view goes back to the old material and the
					// editor is reloaded from it through setChoice.
					default:
						setChoice(d_choice);
						return;
					}
				} else
					setChoice(newMat);
			}
		});

		// Setup the materials list
		updateMaterialsList(includeNull);
		// Runs after the list is filled, so the view can find and highlight init. It may call
		// getImageBtnListener, a subclass hook, while this constructor is still running.
		setChoice(init);
    }

	//---
	// Methods
	//---

	protected final boolean preSave() {
		// Returns true when the caller may go on. No reloads the editor from the stored material
		// and so drops the edits. Yes commits through handleYes. Cancel, a closed prompt or failed
		// validation return false.
		if (d_editor.isModified()) {
			int opt = showConfirm();

			if (opt == JOptionPane.NO_OPTION) d_editor.init(d_choice);
			else if (opt != JOptionPane.YES_OPTION || handleYes() == false) return false;
		}
		return true;
	}

	/**
	 * Puts d_choice's name into the prompt, so it needs a selected material. showConfirmDialog
	 * with no option type offers Yes, No and Cancel, and returns YES_OPTION, NO_OPTION,
	 * CANCEL_OPTION or CLOSED_OPTION.
	 */
	public int showConfirm() {
		IAdvancedMaterial edObj = d_choice;
		String msg = String.format(Intl.intl("Save changes to: %s?"), edObj.getName());
		return JOptionPane.showConfirmDialog(this, msg);
	}

	// Called to save changes when we are about to switch.
	protected boolean handleYes() {
		// Validate fields.
		if (!d_editor.validateData(true, true)) {
			// validateData(true, true) is called with both flags set. On failure the stored
			// material is selected again, which reloads the editor, and false tells the caller to
			// stop.
			setChoice(d_choice);
			return false;
		}

		// Commit changes to global.
		d_editor.commit(d_choice, false);
		
		// Reached only after commit(d_choice, false) has sent the preview clone's size and
		// attributes to commitMaterial.
		return true;
	}

	//---
	// Methods - Dialog Listener
	//---

	@Override
	public void okPressed() {
		// OK runs exactly the same commit as Apply.
		applyPressed();
	}

	@Override
	public void applyPressed() {
		// Update the display.
		if (d_editor.isModified()) {
			// A non-preview commit hands the clone's last applied values to commitMaterial. The
			// repaint lets the views redraw their icons and modified marks.
			d_editor.commit(d_choice, false);
			d_iconsPanel.repaint();
		}
	}

	@Override
	public void cancelPressed() {
		// Do nothing.
    }

	@Override
	public void helpPressed() {
		// Do nothing.
    }

	@Override
	public void resetPressed() {
		// Do nothing.
    }

	@Override
	public void closePressed() {
		// Closing with edits asks first. Yes hides the dialog only if validation passes. No
		// reloads the stored material and hides. Cancel keeps the dialog open but reloads the
		// stored material into the editor.
		if (d_editor.isModified()) {
			int option = showConfirm();
			switch (option) {
			case JOptionPane.YES_OPTION:
				if (handleYes()) {
					setChoice(d_choice);
					setVisible(false);
				} else {
					setChoice(d_choice);
				}
				break;
			case JOptionPane.NO_OPTION:
				setChoice(d_choice);
				setVisible(false);
				break;
			default:
				setChoice(d_choice);
			}
		} else
			setVisible(false);
	}

	//---
	// Methods - Listener
	//---

	/**
	 * Gets the selected material.
	 * 
	 * @return the selected material
	 */
	public TMaterial getSelectedEntry() {
		return d_choice;
	}

	//---
	// Other
	//---

	// Sets the selected material.
	protected void setChoice(TMaterial choice) {
		// Set selection.
		d_choice = choice;
		
		// Update buttons.
		d_removeBtn.setEnabled(d_choice != null);
		
		// Update selected material.
		d_iconsPanel.setSelectedItem(choice);
		
		// Update panel.
		d_editor.init(choice);

		// With no selection the editor is already cleared, and the image buttons' default
		// directory is left as it was.
		if (choice == null) return;

		// Guess default dir for import from channels and set ImageButtons' listener
		IMatAttrs attrs = choice.getAttributes();
		// Counts how many of the material's channel textures sit in each directory, so the most
		// used folder becomes the default for image choosers. For example, diffuse and normal
		// textures in folder A and a bump texture in folder B give A a count of 2 and B a count of
		// 1, so A is picked.
		Map<File, Integer> dirCounts = new HashMap<>();
		for (MatChannel chnl: MatChannel.values()) {
			Texture tex = attrs.getTexture(chnl);
			if (tex != null) {
				// Textures whose image reports no filename are not counted.
				final String fn = tex.image.getFilename();
				if (fn != null) {
					File f = new File(fn).getAbsoluteFile().getParentFile();
					File path;
					try {
						// The canonical form resolves "." and ".." segments and links, so one
						// folder reached by two paths is counted once. If that lookup fails, the
						// absolute path is used instead.
						path = f.getCanonicalFile();
					} catch (IOException e) {
						path = f;
					}
					dirCounts.merge(path, 1, Integer::sum);
				}
			}
		}

		if (!dirCounts.isEmpty()) {
			// Stream.max keeps the first entry on a tie, and HashMap order is unspecified, so
			// which of two equally used folders wins is not defined. get() cannot fail because the
			// map was checked to be non-empty.
			File f = dirCounts.entrySet().stream()
					.max((e1, e2) -> Integer.compare(e1.getValue(), e2.getValue()))
					.map(e -> e.getKey()).get();
			getImageBtnListener().setDefaultFile(f);
		}
	}

	//---
	// Inner Classes
	//---

	// Listens to close and escape actions.
	private class CloseListener extends WindowAdapter implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
    
		@Override
		public void windowClosing(WindowEvent e) {
			close();
		}

		/**
		 * Stores CLOSE as the dialog status and then fires it to the dialog listeners. This dialog
		 * registered itself as one of them in its constructor.
		 */
		private void close() {
			// Set the status and fire event.
			d_status = CLOSE;
			fireButtonPressed(CLOSE);
		}
	}

	/**
	 * Shows one of two material views at a time through a CardLayout, chosen by a pair of radio
	 * buttons. It keeps the last material list so a newly shown view can be refilled, and carries
	 * the selection across when the view changes.
	 */
	private static class IconsPanel extends guiPanel implements ItemSelectable {

	    private static final long serialVersionUID = 1L;

	    /**
	     * Groups a view's radio button, the view itself and the preference string that is also its
	     * card name.
	     */
	    private class View {
		    final public guiRadioButton btn;
		    final public IconView iv;
		    final public String pref;

		    public View(String desc, IconView iv, String pref) {
			this.btn = new guiRadioButton(desc);
			this.iv = iv;
			this.pref = pref;
		    }
		}

	    private final CardLayout d_cards;
	    private final guiPanel d_cardPanel;

	    private final List<View> d_views;
		private View d_currView;

		/**
		 * Starts empty so the selectedPanel call at the end of the constructor can refill a view
		 * before any materials arrive.
		 */
		private List<IAdvancedMaterial> d_materials = Collections.EMPTY_LIST;

		public IconsPanel(guiPanel changeTrackPnl) {
		    // The order matters: the first entry, the list, is the fallback view and sits in
		    // column 0.
		    d_views = Arrays.asList(
			new View(Intl.intl("List"), new ListPanel(changeTrackPnl), LIST_OPTION),
			new View(Intl.intl("Icons"), new FlowPanel(changeTrackPnl), ICONS_OPTION)
			);
		    d_cards = new CardLayout(0, 0);
		    d_cardPanel = new guiPanel(d_cards);

		    setLayout(new GridBagLayout());
		    ButtonGroup bg = new ButtonGroup();
		    int col = 0;
		    for (final View view : d_views) {
			bg.add(view.btn);
			view.btn.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
				    if (e.getStateChange() == ItemEvent.SELECTED) {
					selectedPanel(view);
				    }
				}
			    });
			JComponent comp = view.iv.getPanel();
			d_cardPanel.add(comp, view.pref);
			d_cards.addLayoutComponent(comp, view.pref);
			// The radio buttons fill row 0, one column each, and the card panel below spans both
			// columns.
			GridBagUtil.add(this, view.btn, col++, 0, 1, 1,
					6, 6, 0, 0,
					GridBagConstraints.NONE, 0, 0);
		    }
		    GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 1,  
				    12, 6, 6, 6,
				    GridBagConstraints.BOTH, 1, 1);

		    // The first view is current before the preference is read. Selecting a matching radio
		    // button fires its item listener, which runs selectedPanel and changes d_currView. A
		    // null preference matches nothing, because equals is called on the view's own string.
		    d_currView = d_views.get(0);
		    String viewPref = Application.getApp().getPreference(MATERIAL_DLG_VIEW);
		    for (View view : d_views) {
			if (view.pref.equals(viewPref)) {
			    view.btn.setSelected(true);
			    break;
			}
		    }
		    // Shows the current card and saves the preference even when no radio button fired. If
		    // nothing matched, the first view is shown with neither radio button selected.
		    selectedPanel(d_currView);
		}

		@Override
		public void addItemListener(ItemListener l) {
		    // Listeners go on every view, not just the visible one, so switching views never loses
		    // the dialog's selection listener.
		    for (View view : d_views) view.iv.addItemListener(l);
		}
		@Override
		public void removeItemListener(ItemListener l) {
		    for (View view : d_views) view.iv.removeItemListener(l);
		}
		@Override
		public Object[] getSelectedObjects() {
		    return d_currView.iv.getSelectedObjects();
		}

		private void selectedPanel(View view) {
		    // Reads the outgoing view's selection before switching so it can be applied to the
		    // incoming one. The one-null array covers a missing current view. The incoming view is
		    // refilled from d_materials first, because it may still hold an older list.
		    Object[] sel = d_currView != null ? d_currView.iv.getSelectedObjects() : new Object[] {null};
		    d_currView = view;
		    update(d_materials);
		    // sel[0] may be null, which selects the "<No Material>" entry if the list has one.
		    setSelectedItem((IAdvancedMaterial)sel[0]);
  		    d_cards.show(d_cardPanel, d_currView.pref);
		    Application.getApp().setPreference(MATERIAL_DLG_VIEW, d_currView.pref);
		}

		/**
		 * Only the visible view is refilled; the hidden one catches up in selectedPanel when it is
		 * shown.
		 */
		public void update(List<IAdvancedMaterial> materials) {
		    d_materials = materials;
		    d_currView.iv.update(d_materials);
		}

		public void setSelectedItem(IAdvancedMaterial mat) {
		    d_currView.iv.updateSel(mat);
		}
	}

	/**
	 * Shows materials in a single-selection JList with icons. It repaints on each notification
	 * from the change-tracking panel, so the selected row's italic modified mark stays current.
	 */
	private static class ListPanel extends guiPanel
	    implements IconView {

	    private static final long serialVersionUID = 1L;

	    private final guiPanel d_changeTrackPnl;
	    private final JList<Object> d_selList;


	    public ListPanel(guiPanel changeTrackPnl) {
		super(new GridBagLayout());
		d_changeTrackPnl = changeTrackPnl;
		d_changeTrackPnl.getComm().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
			    repaint();
			}
		    });
		d_selList = new JList<Object>();
	    }


	    //
	    // IconView interface methods
	    //
	    public Object[] getSelectedObjects() {
		// Always a one-element array, holding null when nothing is selected.
		return new Object[]{d_selList.getSelectedValue()};
	    }
	    public JComponent getPanel() {
		        // Each call wraps this panel in a new scroll pane; IconsPanel calls it once per
		        // view.
		        return new JScrollPane(this);
	    }
	    public void addItemListener(ItemListener listener) {
		// Adapts an ItemListener to list selection events by wrapping it in SelListener.
		// removeItemListener finds that wrapper again by the identity of the wrapped listener.
		d_selList.addListSelectionListener(new SelListener(listener));
	    }
	    public void removeItemListener(ItemListener listener) {
		for (ListSelectionListener llistener: d_selList.getListSelectionListeners()) {
		    // Only the first wrapper whose listener is the same object is removed, so a listener
		    // added twice must be removed twice.
		    if (llistener instanceof SelListener && ((SelListener)llistener).ilistener == listener) {
			d_selList.removeListSelectionListener(llistener);
			break;
		    }
		}
	    }
	    public void update(List<IAdvancedMaterial> materials) {
		// Prepare the list.
		IListenerStripper listeners = guiUtil.stripListeners(d_selList);
		remove(d_selList);
		// The list gets a Vector copy of the materials. A null entry is allowed and is drawn as
		// "<No Material>".
		d_selList.setListData(new Vector<IAdvancedMaterial>(materials));
		d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_selList.setCellRenderer(new MaterialListCellRenderer());
		GridBagUtil.add(this, d_selList, 0, 0, 1, 1,
				0, 0, 0, 0, GridBagConstraints.BOTH,
				1.0, 1.0, GridBagConstraints.WEST);
		listeners.restore();
	    }
	    public void updateSel(IAdvancedMaterial choice) {
		// Select the material.
		IListenerStripper listeners = guiUtil.stripListeners(d_selList);
		// A null choice selects index 0 only when the first entry is the null material;
		// sortMaterials puts null first. setSelectedValue(null) would not pick that row.
		if (choice == null && d_selList.getModel().getSize() > 0 && d_selList.getModel().getElementAt(0) == null)
		    d_selList.setSelectedIndex(0);
		else
		    d_selList.setSelectedValue(choice, true);
		listeners.restore();
	    }

	    private class SelListener implements ListSelectionListener {
		    public final ItemListener ilistener;
		    public SelListener(ItemListener listener) {
			ilistener = listener;
		    }

		    public void valueChanged(ListSelectionEvent e) {
			// Fires a SELECTED event for every selection change, including adjusting ones and a
			// cleared list, where the item is null. The dialog's listener drops repeats of its
			// current choice.
			IAdvancedMaterial mat = (IAdvancedMaterial)d_selList.getSelectedValue();
			ItemEvent evt = new ItemEvent(ListPanel.this, ItemEvent.ITEM_STATE_CHANGED, mat, ItemEvent.SELECTED);
			ilistener.itemStateChanged(evt);
		    }
		}


	    /**
	     * Renders materials in the list.
	     */
	    private class MaterialListCellRenderer extends DefaultListCellRenderer {

			private static final long serialVersionUID = 1L;

			public MaterialListCellRenderer() { }

			/**
			 * Draws the null entry in bold as "<No Material>" and otherwise shows the material
			 * name. The selected row is italic while the editor panel reports changes. Icons are
			 * 32 by 32, with a disabled variant.
			 */
			@Override
			public Component getListCellRendererComponent(
				JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
				// Set common settings.
				super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

				// Get the material.
				IAdvancedMaterial mat = (IAdvancedMaterial) value;

				// Get font attributes
				Font font = getFont();
				String text;

				// Null material.
				if (mat == null) {
				font = font.deriveFont(Font.BOLD);
				text = Intl.intl("<No Material>");
				}
				else {
				// Use the material name.
				text = mat.getName();
				}

				// Add "modified" state if changes not committed yet.
				if (d_changeTrackPnl.isModified() && isSelected)
				font = font.deriveFont(Font.ITALIC);

				// Create the icons.
				Icon[] icon = guiUtil.getIcons(mat, 32, 32, 0,
				guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED);
			
				// Setup the icon and text.
				setIcon(icon[0]);
				setDisabledIcon(icon[1]);
				setFont(font);
				setText(text);
			
				// Finished.
				return this;
			}
	    }
	}

	/**
	 * Lays out one toggle button per material in a left-aligned flow. Toggle item events are
	 * passed on to its own listeners with the material as the item, and its observer keeps the
	 * modified mark on the selected button current.
	 */
	private static class FlowPanel extends guiPanel
	    implements IconView, ItemListener {

	    private static final long serialVersionUID = 1L;

	    private final guiPanel d_changeTrackPnl;
	    private final List<ItemListener> d_listeners;


		// Constructor
		public FlowPanel(guiPanel changeTrackPnl) {
            super(new FlowLayout(FlowLayout.LEFT));
			
            d_changeTrackPnl = changeTrackPnl;
			d_changeTrackPnl.getComm().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					// Each notification from the change-tracking panel sets every button's font
					// again through updateModified.
					updateModified();
				}
            });

			// Apply the list background color.
			setBackground(UIManager.getDefaults().getColor("List.background"));

			// Create the listener list.
			d_listeners = new ArrayList<ItemListener>();
		}

		// Sets the modified state for all buttons
		private void updateModified() {
			// Set modified status of all buttons.
			for (MaterialButton btn : getButtons())
				btn.setModified(btn.isSelected() && d_changeTrackPnl.isModified());
		}

		//
		// IconView interface methods
		//
		@Override
		public Object[] getSelectedObjects() {
		    // Returns a one-element array holding the selected button's material, or null when no
		    // button is selected.
		    MaterialButton tb = getSelectedButton().v1;
		    return tb != null ? new Object[]{tb.d_mat} : new Object[]{null};
		}

		@Override
		public void addItemListener(ItemListener listener) {
			// Register the item listener.
			d_listeners.add(listener);
		}
		
		@Override
		public void removeItemListener(ItemListener listener) {
			// Unregister the item listener.
			d_listeners.remove(listener);
		}

        @Override
        public JComponent getPanel() {
            // Each time the scroll pane is resized, it sets the panel's preferred size so the flow
            // wraps to the viewport width instead of running on as one long row. Horizontal
            // scrolling is turned off to force that wrap.
            JScrollPane comp = new JScrollPane(this) {
				private static final long serialVersionUID = 1L;
				@Override
				public void setBounds(int x, int y, int width, int height) {
					super.setBounds(x, y, width, height);

					int numButtons = getButtons().size();
					int hGap = ((java.awt.FlowLayout) FlowPanel.this.getLayout()).getHgap();
					int vGap = ((java.awt.FlowLayout) FlowPanel.this.getLayout()).getVgap();

					// Compute the size of this panel (first try)
					int flowPanelMaxWidth = width;
					int buttonWidth = 0;
					int buttonHeight = 0;
					// Every button is sized from the first component only. With no components, the
					// button width and height stay 0.
					if (FlowPanel.this.getComponentCount() != 0) {
						Component c = FlowPanel.this.getComponent(0);
						Dimension d = c.getPreferredSize();
						buttonWidth =  (int) d.getWidth();
						buttonHeight = (int) d.getHeight();
					}
					// Use at least one column.
					int cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
					if (cols < 1)
					cols = 1;
					// Ceiling division: 10 / 3 = 3, and 3 * 3 differs from 10, so the row count
					// becomes 4.
					int rows = numButtons / cols;
					if (rows * cols != numButtons)
					rows++;
					int flowPanelHeight = (rows * buttonHeight) + ((rows + 1) * vGap);

					// Compute the size of this panel (second try), if necessary
					if (flowPanelHeight > height) {
					flowPanelMaxWidth = width -
						this.getVerticalScrollBar().getPreferredSize().width;
					cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
					if (cols < 1)
						cols = 1;
					rows = numButtons / cols;
					if (rows * cols != numButtons)
						rows++;
					flowPanelHeight = (rows * buttonHeight) + ((rows + 1) * vGap);
					}

					// Here's the actual size.
					int flowPanelWidth = (cols * buttonWidth) + ((cols + 1) * hGap);
					FlowPanel.this.setPreferredSize(new Dimension(flowPanelWidth, flowPanelHeight));
				}
			};
            comp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            return comp;
        }

        @Override
        public void update(List<IAdvancedMaterial> materials) {
			// Remove current buttons.
			removeAll();
			// Each refill gets a new ButtonGroup so only one of the new buttons can be selected.
			// The old buttons are discarded, so nothing is selected until updateSel runs.
			ButtonGroup bg = new ButtonGroup();

			// Add each of the materials.
			for (IAdvancedMaterial mat : materials) {
				// Create the material button.
				MaterialButton button = new MaterialButton(mat);

				// Add the item listener to the button.
				button.addItemListener(this);

				// Add the button.
				add(button);
				bg.add(button);
			}
        }

        /**
         * Uses Objects.equals, so a null choice matches the null material's button. When nothing
         * matches, the current selection is left as it is. The button is selected with its
         * listeners stripped and then scrolled into view.
         */
        @Override
        public void updateSel(IAdvancedMaterial choiceObj) {
			// Select the correct button.
			for (MaterialButton tb : getButtons()) {
				// Check for match.
				if (!Objects.equals(tb.d_mat, choiceObj))
					continue;

				// Select the button.
				IListenerStripper listeners = guiUtil.stripListeners(tb);
				tb.setSelected(true);
				listeners.restore();

				// Get the button location.
				Rectangle bounds = tb.getBounds();
				scrollRectToVisible(bounds);
				break;
			}
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
			// Only handle selections.
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;

			// Get the material.
			MaterialButton tb = (MaterialButton) e.getItem();
			// For a toggle button's item event, getItem returns the button itself, so the material
			// is read from it.
			Object item = (tb != null) ? tb.d_mat : null;

			// Create the event.
			ItemEvent evt = new ItemEvent(
				this, e.getID(), item, e.getStateChange());

			// Fire the event.
			for (ItemListener listener : d_listeners)
				listener.itemStateChanged(evt);
        }

		// Gets the position and selected material button.
		private Pair<MaterialButton, Integer> getSelectedButton() {
			// Also returns the button's index in component order, or -1 with a null button when
			// none is selected.
			int ix = 0;
			for (MaterialButton btn : getButtons()) {
				if (btn.isSelected())
					return new Pair<MaterialButton, Integer>(btn, ix);

				ix++;
			}

			return new Pair(null, -1);
		}

		// Gets all material buttons in order;
		private List<MaterialButton> getButtons() {
			// Keeps only MaterialButton children, in component order, which is the order update
			// added them in.
			List<MaterialButton> buttons = new ArrayList<MaterialButton>();
			for (int m = 0; m < getComponentCount(); m++) {
				Component c = getComponent(m);
				if (c instanceof MaterialButton) {
					MaterialButton tb = (MaterialButton) c;
					buttons.add(tb);
				}
			}

			return buttons;
		}

		/**
		* The object's toggle button.
		*/
		private static class MaterialButton extends JToggleButton {
			private static final long serialVersionUID = 1L;
			/**
			 * Null for the button that stands for no material.
			 */
			private final IAdvancedMaterial d_mat;

			// Constructor
			public MaterialButton(IAdvancedMaterial mat) {
			// Store variables.
			d_mat = mat;

			// Setup the button.
			guiUtil.initButton(this, mat, 32, 32);
			}

			// Sets the modified state for the button.
			public void setModified(boolean modified) {
			// deriveFont(int) replaces the style, so PLAIN clears an earlier italic.
			if (modified)
				setFont(getFont().deriveFont(Font.ITALIC));
			else
				setFont(getFont().deriveFont(Font.PLAIN));
			}
		}
    }

	/**
	 * Provide consistant sizing for buttons. Prevent shrinking below preferred
	 * size.
	 * 
	 * @param comp
	 *            component to process
	 * @return the component
	 */
	private static<T extends JComponent> T cinit(T comp) {
		// Takes the preferred size at the time of the call. A later preferred-size change, such as
		// the value field width set in ValueChannelProps, does not change the minimum.
		comp.setMinimumSize(comp.getPreferredSize());
		return comp;
	}

	/**
	 * Material editor panel.
	 */
	protected static class EditorPnl extends guiPanel implements Observer {
		private static final long serialVersionUID = 1L;

		//---
		// Members
		//---

		private final AMaterialDialog d_parentdlg;

		// Controls
		private final guiLabel d_title;
		/**
		 * Opens AdvancedMaterialsDlg on the current preview clone.
		 */
		private final JButton d_advMatBtn;
		private final ValueField<UnitDouble> d_wid;
		private final ValueField<UnitDouble> d_ht;
		private final ImagePanel d_preview;
		private final TiledPanel d_tiled;

		// Channel properties
		private final ColorChannelProps diffuseProps;
		private final ValueChannelProps opacityProps;
		private final ColorChannelProps ambientProps;
		private final ColorChannelProps emissiveProps;
		private final TextureChannelProps normalProps;
		private final FlagChannelProps normalTypeProp;
		private final TextureChannelProps bumpProps;
		private final ValueOnlyChannelProps bumpScaleProps;
		private final SwapChannelProps normalBumpProps;
		private final TextureChannelProps parallaxProps;
		private final ValueOnlyChannelProps parallaxScaleProps;
		private final FlagChannelProps parallaxUseHeightProps;
		/**
		 * The basic and PBR specular cards each get their own specular, roughness/glossiness and
		 * occlusion controls, because an AWT component can have only one parent container.
		 */
		private final ColorChannelProps specularPropsBasic;
		private final ValueChannelProps shininessProps;
		private final ValueChannelProps metallicProps;
		private final SwapChannelProps roughGlossPropsMetallic;
		private final ValueChannelProps ambientOcclusionPropsMetallic;
		private final ColorChannelProps specularPropsSpecular;
		private final SwapChannelProps roughGlossPropsSpecular;
		private final ValueChannelProps ambientOcclusionPropsSpecular;

		// The object being previewed
		protected IAdvancedMaterial d_previewObj;

		//---
		//  Constructors & Destructors
		//---

		public EditorPnl(AMaterialDialog parentdlg) {
			// The parent dialog supplies units, the image button listener and commitMaterial. This
			// panel is built inside AMaterialDialog's constructor, so the subclass unit getters
			// run before any of the subclass's own fields are initialized.
			d_parentdlg = parentdlg;

			d_preview = new ImagePanel(MatChannel.DIFFUSE);
			d_preview.setPreferredSize(new Dimension(400, 300));

			d_tiled = new TiledPanel(MatChannel.DIFFUSE);
			d_tiled.setPreferredSize(new Dimension(400, 300));

			// Controls
			// Fonts
			d_title = new guiLabel();
			d_title.setFont(new Font("Sans Serif", Font.BOLD, 11));

			guiLabel widLbl = new guiLabel(Intl.intl("Texture Width:"));
			d_wid = cinit(ValueFields.udFld(d_parentdlg.getLengthUnit()));

			guiLabel htLbl = new guiLabel(Intl.intl("Texture Height:"));
			d_ht = cinit(ValueFields.udFld(d_parentdlg.getLengthUnit()));
			// Committing a width or height value marks the panel modified, which drives the live
			// preview update.
			d_wid.addValueCommitListener(e -> setModified(true));
			d_ht.addValueCommitListener(e -> setModified(true));

			d_advMatBtn = new JButton(Intl.intl("Advanced Materials..."));
			// The advanced dialog edits d_previewObj, the clone, directly. Its changes reach the
			// stored material only when Apply or OK in the main dialog commits the clone.
			d_advMatBtn.addActionListener((e) -> {
				Component component = (Component)e.getSource();
				Window parent = SwingUtilities.getWindowAncestor(component);

				AdvancedMaterialsDlg dlg = new AdvancedMaterialsDlg(parent, d_previewObj);
				dlg.doModal();
			});

			// Channel properties.
			diffuseProps = new ColorChannelProps(MatChannel.DIFFUSE, Intl.intl("Diffuse/Albedo"),
					Intl.intl("Diffuse defines the base color of the material."), false);

			// Opacity defaults to 1 and is limited to 0 to 1 inclusive. It is stored without a
			// unit and shown in the parent's percentage unit.
			opacityProps = new ValueChannelProps(MatChannel.OPACITY, Intl.intl("Opacity"),
					Intl.intl("Opacity defines how transparent the material is."), false,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			ambientProps = new ColorChannelProps(MatChannel.AMBIENT, Intl.intl("Ambient"),
					Intl.intl("Ambient defines the ambient lighting applied to the material."), true);

			emissiveProps = new ColorChannelProps(MatChannel.EMISSIVE, Intl.intl("Emissive"),
					Intl.intl("Emissive defines how much light the material emits."), true);

			normalProps = new TextureChannelProps(MatChannel.NORMAL, Intl.intl("Normal"),
					Intl.intl("Normal maps add detail by varying the shading of a material."), true );

			// Option flag 16: Y-down normals
			normalTypeProp = new FlagChannelProps(IMatAttrs.OPT_USE_DX_NORMALS,
					Intl.intl("Y-Down (DirectX) Normals"));

			LinkStatus.link(normalProps.noneRB, true, new Component[]{
					normalTypeProp.valueFld});

			bumpProps = new TextureChannelProps(MatChannel.BUMP, Intl.intl("Bump"),
					Intl.intl("Bump maps add detail by varying the shading of a material."), true);

			// Bump scale defaults to 1 and is limited to 0 to 256 inclusive.
			bumpScaleProps = new ValueOnlyChannelProps(IMatAttrs.BUMP_SCALE,
					Intl.intl("Bump Scale:"), true,
					d_parentdlg.getUnitlessUnit(), 1,
					DoubleVR.between(0, 256, true, true), Unit.ONE);

			LinkStatus.link(bumpProps.noneRB, true, new Component[] {
					bumpScaleProps.label,
					bumpScaleProps.valueFld
			});

			// Option flag 8: bump map instead of normal map
			normalBumpProps = new SwapChannelProps(
					IMatAttrs.OPT_USE_BUMP, Intl.intl("Normal/Bump:"),
					Arrays.asList(normalProps, normalTypeProp), Intl.intl("Normal"),
					Arrays.asList(bumpProps, bumpScaleProps), Intl.intl("Bump"));

			parallaxProps = new TextureChannelProps(MatChannel.PARALLAX, Intl.intl("Displacement/Height"),
					Intl.intl("Displacement/Height maps add an illusion of depth to a material."), true);

			// Parallax scale defaults to 0.05 and is limited to 0 to 0.2 inclusive.
			parallaxScaleProps = new ValueOnlyChannelProps(IMatAttrs.PARALLAX_SCALE,
					Intl.intl("Parallax Scale:"), true,
					d_parentdlg.getUnitlessUnit(), 0.05,
					DoubleVR.between(0, 0.2, true, true), Unit.ONE);

			// Option flag 32: inverted parallax
			parallaxUseHeightProps = new FlagChannelProps(IMatAttrs.OPT_USE_HEIGHT,
					Intl.intl("Invert Parallax (Height)"));

			LinkStatus.link(parallaxProps.noneRB, true, new Component[] {
					parallaxScaleProps.label, parallaxScaleProps.valueFld });

			LinkStatus.link(parallaxProps.noneRB, true, new Component[] {
				parallaxUseHeightProps.valueFld });

			specularPropsBasic = new ColorChannelProps(MatChannel.SPECULAR, Intl.intl("Specular"),
					Intl.intl("Specular defines how reflective a material is."), true);

			// Shininess defaults to 0 and has only a lower bound, 0 inclusive.
			shininessProps = new ValueChannelProps(MatChannel.SHININESS, Intl.intl("Shininess"),
					Intl.intl("Shininess defines how shiny a material is."), true,
					d_parentdlg.getUnitlessUnit(), 0,
					DoubleVR.above(0, true), Unit.ONE);

			metallicProps = new ValueChannelProps(MatChannel.METALLIC, Intl.intl("Metallic"),
					Intl.intl("Metallic defines whether a material is metallic or not."), true,
					d_parentdlg.getPercentageUnit(), 0,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			// Kept only as locals: they are reached through the SwapChannelProps that holds them.
			ValueChannelProps roughnessPropsMetallic = new ValueChannelProps(MatChannel.ROUGHNESS, Intl.intl("Roughness"),
					Intl.intl("Roughness defines how rough a material's microsurface is."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			ValueChannelProps glossinessPropsMetallic = new ValueChannelProps(MatChannel.GLOSSINESS, Intl.intl("Glossiness"),
					Intl.intl("Glossiness defines how smooth a material's microsurface is."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			// Option flag 4: glossiness instead of roughness
			roughGlossPropsMetallic = new SwapChannelProps(
					IMatAttrs.OPT_USE_GLOSSINESS, Intl.intl("Roughness/Glossiness:"),
					Collections.singletonList(roughnessPropsMetallic), Intl.intl("Roughness"),
					Collections.singletonList(glossinessPropsMetallic), Intl.intl("Glossiness"));

			ambientOcclusionPropsMetallic = new ValueChannelProps(MatChannel.AMBIENT_OCCLUSION, Intl.intl("Ambient Occlusion"),
					Intl.intl("Ambient Occlusion provides extra shading for the material."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			specularPropsSpecular = new ColorChannelProps(MatChannel.SPECULAR, Intl.intl("Specular"),
					Intl.intl("Specular defines how reflective a material is."),
					true);

			ValueChannelProps roughnessPropsSpecular = new ValueChannelProps(MatChannel.ROUGHNESS, Intl.intl("Roughness"),
					Intl.intl("Roughness defines how rough a material's microsurface is."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			ValueChannelProps glossinessPropsSpecular = new ValueChannelProps(MatChannel.GLOSSINESS, Intl.intl("Glossiness"),
					Intl.intl("Glossiness defines how smooth a material's microsurface is."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);

			roughGlossPropsSpecular = new SwapChannelProps(
					IMatAttrs.OPT_USE_GLOSSINESS, Intl.intl("Roughness/Glossiness:"),
					Collections.singletonList(roughnessPropsSpecular), Intl.intl("Roughness"),
					Collections.singletonList(glossinessPropsSpecular), Intl.intl("Glossiness"));

			ambientOcclusionPropsSpecular = new ValueChannelProps(MatChannel.AMBIENT_OCCLUSION, Intl.intl("Ambient Occlusion"),
					Intl.intl("Ambient Occlusion provides extra shading for the material."), true,
					d_parentdlg.getPercentageUnit(), 1,
					DoubleVR.between(0, 1, true, true), Unit.ONE);


			// Two previews on tabs placed at the bottom: the image fitted to its panel, and the
			// image tiled.
			JTabbedPane jtp = new JTabbedPane();
			jtp.setTabPlacement(JTabbedPane.BOTTOM);
			jtp.add(Intl.intl("Image"), d_preview);
			jtp.add(Intl.intl("Tiled"), d_tiled);

			// Setup the GridBagHelper and layout the panel.
			GridBagHelper gb = new GridBagHelper(this, true);
			// General
			gb.addRow(Intl.intl("Name:"), d_title, 0);
			gb.addRow(widLbl, d_wid, 0);
			gb.addRow(htLbl, d_ht, 0);

			// Only diffuse and opacity sit on the main panel; every other channel is edited in
			// AdvancedMaterialsDlg.
			diffuseProps.add(gb);
			opacityProps.add(gb);

			gb.addRow(d_advMatBtn, 0, GridBagHelper.Anchor.RIGHT);

			gb.addFilledRow(new TitleSeparator(Intl.intl("Preview")));
			gb.addIdentRow(jtp,
					new double[] {1.0, 1.0}, new int[] {0, 0});

			gb.finalizeRows();

			// Add observer.
			d_comm.addObserver(this);
		}

		/**
		 * Unless forced, a button that already has an image counts as a success without asking, so
		 * reselecting the texture radio keeps the current image. A false result lets the radio
		 * listeners go back to the other choice.
		 */
		private boolean chooseImage(ImageBtn imgBtn, String name, boolean force) {
			if (!force && imgBtn.getImage() != null)
				return true;
			return d_parentdlg.getImageBtnListener().chooseNewImage(imgBtn, name);
		}

		//---
		//  Methods - Observer Interface
		//---

		@Override
		public void update(Observable o, Object arg)
		{
			// Check the state.
			if (d_previewObj == null)
				return;

			// Update preview entry.
			if (validateData(false, false)) {
				// After each notification the field values are checked quietly, with no warning,
				// and applied to the preview clone only. Invalid input leaves the preview as it
				// was.
				commit(d_previewObj, true);
				d_preview.repaint();
				d_tiled.repaint();
			}
		}

		//---
		//  Methods - Protected
		//---

		/**
		 * Initializes the panel.
		 * 
		 * @param entry
		 *            material entry to edit or null
		 */
		public void init(IAdvancedMaterial entry) {
			// Set the preview object.
			d_previewObj = (entry != null) ? entry.clone() : null;

			// Set enable state.
			setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

			// Update controls.
			diffuseProps.load(entry); // Should always be called first!
			opacityProps.load(entry);

			// The property loads read the original entry, while the previews get the clone. For an
			// entry, the title was already set by the color channel loads.
			if (entry == null) {
				d_title.setText(Intl.intl("No Material"));
				d_wid.setValue(new UnitDouble(0.0, SI.METER));
				d_ht.setValue(new UnitDouble(0.0, SI.METER));
			} else {
				d_wid.setValue(entry.getWidth());
				d_ht.setValue(entry.getHeight());
			}

			// Update the preview panels.
			d_preview.setAppearance(d_previewObj);
			d_tiled.setAppearance(d_previewObj);

			// Not modified (hard reset).
			setModified(false);
		}

		/**
		 * Commits changes to a material.
		 * 
		 * @param entry
		 *            material entry to edit.
		 * @param preview
		 *            only preview changes
		 */
		public void commit(IAdvancedMaterial entry, boolean preview) {
			// Commit the preview changes.
			if (preview) {
				// A preview commit writes the current field values onto the given entry and stops
				// there.
				apply(entry);
				return;
			}

			// Get attributes.
			entry.setSize(d_previewObj.getWidth(), d_previewObj.getHeight());
			// The committed size and attributes come from the clone as update last applied it, not
			// from fresh reads of the fields.
			d_parentdlg.commitMaterial(entry, d_previewObj.getAttributes(), this);
		}

		protected void apply(IAdvancedMaterial entry) {
			// Writes only size, diffuse and opacity from this panel. Advanced channels are written
			// straight into the clone by AdvancedMaterialsDlg.save.
			entry.setSize(d_wid.getValue(), d_ht.getValue());

			diffuseProps.save(entry);
			opacityProps.save(entry);
		}

		//---
		//  Methods - Other
		//---

		/**
		 * The material dialog advanced materials dialog.
		 */
		public class AdvancedMaterialsDlg extends guiDialog implements DlgListener {
			/**
			 * Reuses EditorPnl's channel property objects. Adding their controls to this dialog's
			 * new panels takes them out of any earlier parent, because AWT allows a component only
			 * one container.
			 */
			private static final long serialVersionUID = 1L;

			private final guiComboBox<String> combo;
			private final CardLayout cardLayout;
			private final guiPanel cardPanel;
			/**
			 * The translated labels serve as both the combo items and the card names, which is why
			 * the combo listener compares the selected item with them.
			 */
			public final String SPECULAR_CARD = Intl.intl("Specular (Basic)"),
					METALLIC_PBR_CARD = Intl.intl("Metallic (PBR)"),
					SPECULAR_PBR_CARD = Intl.intl("Specular (PBR)");
			private IAdvancedMaterial entry;

			// Constructor
			public AdvancedMaterialsDlg(Window parent, IAdvancedMaterial entry) {
				super(parent, Intl.intl("Advanced Materials"), OK | CANCEL | APPLY);
				// The entry is the editor's preview clone.
				this.entry = entry;

				// Register event listener.
				addDlgListener(this);

				guiPanel panel = new guiPanel();
				GridBagHelper gb = new GridBagHelper(panel);

				ambientProps.add(gb);

				emissiveProps.add(gb);

				normalBumpProps.add(gb);

				gb.addFilledRow(new TitleSeparator(Intl.intl("Parallax:")));
				gb.indent();
				parallaxProps.add(gb);
				parallaxScaleProps.add(gb);
				parallaxUseHeightProps.add(gb);
				gb.unindent();

				String[] options = new String[] {SPECULAR_CARD, METALLIC_PBR_CARD, SPECULAR_PBR_CARD};
				IMatAttrs attrs = entry.getAttributes();
				IMatAttrs.Workflow workflow = attrs.getWorkflow();
				combo = new guiComboBox<String>(options);
				switch (workflow) {
					case SPECULAR:
						combo.setSelectedIndex(0);
						break;
					case METALLIC:
						combo.setSelectedIndex(1);
						break;
					case SPECULAR_PBR:
						combo.setSelectedIndex(2);
						break;
				}

				gb.addRow(Intl.intl("Workflow:"), combo, 1d);

				// Registered after the initial index is set, so opening the dialog neither applies
				// a workflow nor marks anything modified. It runs on deselect events too and
				// always applies the item now selected. The card fields it uses are assigned
				// further down, before any user event can reach it.
				combo.addItemListener((e) -> {
					if (combo.getSelectedItem().equals(SPECULAR_CARD)) {
						AdvancedMaterialsDlg.this.cardLayout.show(AdvancedMaterialsDlg.this.cardPanel, SPECULAR_CARD);

						MatAttrs attrs1 = (MatAttrs)entry.getAttributes();
						// applyWorkflow's result is put on the clone at once, so the workflow
						// change is in place before OK or Apply.
						entry.setAttributes(attrs1.applyWorkflow(IMatAttrs.Workflow.SPECULAR));
					} else if (combo.getSelectedItem().equals(METALLIC_PBR_CARD)) {
						AdvancedMaterialsDlg.this.cardLayout.show(AdvancedMaterialsDlg.this.cardPanel, METALLIC_PBR_CARD);

						MatAttrs attrs1 = (MatAttrs)entry.getAttributes();
						entry.setAttributes(attrs1.applyWorkflow(IMatAttrs.Workflow.METALLIC));
					} else {
						AdvancedMaterialsDlg.this.cardLayout.show(AdvancedMaterialsDlg.this.cardPanel, SPECULAR_PBR_CARD);

						MatAttrs attrs1 = (MatAttrs)entry.getAttributes();
						entry.setAttributes(attrs1.applyWorkflow(IMatAttrs.Workflow.SPECULAR_PBR));
					}

					setModified(true);
				});

				cardLayout = new CardLayout();

				guiPanel basicCard = new guiPanel(new GridBagLayout());
				guiPanel metallicCard = new guiPanel(new GridBagLayout());
				guiPanel specularCard = new guiPanel(new GridBagLayout());
				cardPanel = new guiPanel(cardLayout);
				cardPanel.add(basicCard, SPECULAR_CARD);
				cardPanel.add(metallicCard, METALLIC_PBR_CARD);
				cardPanel.add(specularCard, SPECULAR_PBR_CARD);

				GridBagHelper g1 = new GridBagHelper(basicCard);
				GridBagHelper g2 = new GridBagHelper(metallicCard);
				GridBagHelper g3 = new GridBagHelper(specularCard);

				g1.indent();
				g2.indent();
				g3.indent();

				// The first card shown matches the workflow stored in the material.
				switch (workflow) {
					case SPECULAR:
						cardLayout.show(cardPanel, SPECULAR_CARD);
						break;
					case METALLIC:
						cardLayout.show(cardPanel, METALLIC_PBR_CARD);
						break;
					case SPECULAR_PBR:
						cardLayout.show(cardPanel, SPECULAR_PBR_CARD);
						break;
				}

				specularPropsBasic.add(g1);
				shininessProps.add(g1);

				metallicProps.add(g2);
				roughGlossPropsMetallic.add(g2);
				ambientOcclusionPropsMetallic.add(g2);

				specularPropsSpecular.add(g3);
				roughGlossPropsSpecular.add(g3);
				ambientOcclusionPropsSpecular.add(g3);

				GridBagUtil.addVerticalGlue(g1.getPanel());
				GridBagUtil.addVerticalGlue(g2.getPanel());
				GridBagUtil.addVerticalGlue(g3.getPanel());

				// Add to the dialog pane.
				Container content = super.getDialogPane();
				content.setLayout(new GridBagLayout());
				GridBagUtil.add(content, panel, 0, 0, 3, 1,
						0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0);
				GridBagUtil.add(content, cardPanel, 0, 1, 3, 1,
						0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0);

				// Runs after the layout so every control shows the entry's stored values.
				load();
			}

			private void load() {
				// Set enable state.
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				ambientProps.load(entry);
				emissiveProps.load(entry);
				normalBumpProps.load(entry);
				parallaxProps.load(entry);
				parallaxScaleProps.load(entry);
				parallaxUseHeightProps.load(entry);
				// The controls of all three workflows are loaded, so switching workflow shows the
				// stored values and not empty fields.
				specularPropsBasic.load(entry);
				shininessProps.load(entry);
				metallicProps.load(entry);
				roughGlossPropsMetallic.load(entry);
				ambientOcclusionPropsMetallic.load(entry);
				specularPropsSpecular.load(entry);
				roughGlossPropsSpecular.load(entry);
				ambientOcclusionPropsSpecular.load(entry);
			}

			/**
			 * Saves the shared channels, then only the controls of the workflow now set on the
			 * entry, which the combo listener may have changed. After that it clears textures
			 * belonging to options that are not in use.
			 */
			private void save() {
				ambientProps.save(entry);
				emissiveProps.save(entry);
				normalBumpProps.save(entry);
				parallaxProps.save(entry);
				parallaxScaleProps.save(entry);
				parallaxUseHeightProps.save(entry);

				switch (entry.getAttributes().getWorkflow()) {
					case SPECULAR:
						specularPropsBasic.save(entry);
						shininessProps.save(entry);
						break;
					case METALLIC:
						metallicProps.save(entry);
						roughGlossPropsMetallic.save(entry);
						ambientOcclusionPropsMetallic.save(entry);
						break;
					case SPECULAR_PBR:
						specularPropsSpecular.save(entry);
						roughGlossPropsSpecular.save(entry);
						ambientOcclusionPropsSpecular.save(entry);
						break;
				}

				// Drop the texture of the unused normal/bump option.
				MatAttrs attrs = (MatAttrs)entry.getAttributes();
				// normalBumpProps.save has just written this flag, so the check follows the choice
				// made in this dialog. With the bump option set, the normal texture is cleared;
				// otherwise the bump texture is.
				if ((attrs.getOptions() & IMatAttrs.OPT_USE_BUMP) != 0)
					attrs = attrs.applyTexture(MatChannel.NORMAL, null);
				else
					attrs = attrs.applyTexture(MatChannel.BUMP, null);

				// Drop the texture of the unused roughness/glossiness option.
				if ((attrs.getOptions() & IMatAttrs.OPT_USE_GLOSSINESS) != 0)
					attrs = attrs.applyTexture(MatChannel.ROUGHNESS, null);
				else
					attrs = attrs.applyTexture(MatChannel.GLOSSINESS, null);

				// Clears the textures of channels the workflow does not use. Example: in the
				// metallic workflow the specular and shininess textures are removed.
				switch (attrs.getWorkflow()) {
					case SPECULAR:
						attrs = attrs.applyTexture(MatChannel.METALLIC, null);
						attrs = attrs.applyTexture(MatChannel.ROUGHNESS, null);
						attrs = attrs.applyTexture(MatChannel.GLOSSINESS, null);
						attrs = attrs.applyTexture(MatChannel.AMBIENT_OCCLUSION, null);
						break;
					case METALLIC:
						attrs = attrs.applyTexture(MatChannel.SPECULAR, null);
						attrs = attrs.applyTexture(MatChannel.SHININESS, null);
						break;
					case SPECULAR_PBR:
						attrs = attrs.applyTexture(MatChannel.SHININESS, null);
						attrs = attrs.applyTexture(MatChannel.METALLIC, null);
						break;
				}

				// Each apply call gives back new attributes that are reassigned to attrs, so the
				// entry gets the final result in one call.
				entry.setAttributes(attrs);
			}
			
			//---
			//  Methods - Protected
			//---

			@Override
			public boolean validateData(boolean showWarn, boolean allowMod) {
				// Check for parallax and normals.
				if (parallaxProps.imgRB.isSelected()) {
					// Check for parallax without normals.
					if (normalBumpProps.combo.getSelectedIndex() != 0) {
						// Alert the user.
						if (bumpProps.noneRB.isSelected()) {
							// A parallax image needs a texture on the normal or bump option the
							// combo shows. Example: combo at Bump (index 1) with bump set to None
							// fails; at Normal (index 0), a normal set to None fails. The warning
							// is shown only when showWarn is set.
							if (showWarn) {
								String msg = Intl.intl(
									"Parallax maps will create incorrect lighting without a bump or normal map.");
								JOptionPane.showMessageDialog(this, msg,
									Intl.intl("Material Warning"), JOptionPane.WARNING_MESSAGE);
							}
							return false;
						}
					} else {
						// Alert the user.
						if (normalProps.noneRB.isSelected()) {
							if (showWarn) {
								String msg = Intl.intl(
										"Parallax maps will create incorrect lighting without a bump or normal map.");
								JOptionPane.showMessageDialog(this, msg,
									Intl.intl("Material Warning"), JOptionPane.WARNING_MESSAGE);
							}
							return false;
						}
					}
				}

				// No issues found.
				return true;
			}

			//---
			//  Methods - Dialog Listener
			//---

			@Override
			public void applyPressed() {
				// Writes the controls into the preview clone; OK does the same.
				save();
			}

			@Override
			public void okPressed() {
				applyPressed();
			}

			@Override
			public void resetPressed() {

			}

			@Override
			public void cancelPressed() {

			}

			@Override
			public void closePressed() {

			}

			@Override
			public void helpPressed() {

			}
		}

		/**
		 * A channel properties class
		 */
		public class ColorChannelProps implements IChannelProps {
			public final MatChannel channel;
			public final String name;
			public final String tooltip;
			public final boolean extend;
			public final ColorButton colorBtn;
			public final ImageBtn texButton;

			private final guiRadioButton colorRB;
			private final guiRadioButton imgRB;
			private final guiRadioButton fromDiffuseRB;

			/**
			 * A channel set by a solid color, a texture image or, for channels
			 * IMatAttrs.canRedirect allows, the Diffuse/Albedo settings.
			 */
			public ColorChannelProps
			(MatChannel channel, String name, String tooltip, boolean extend)
			{
				this.channel = channel;
				this.name = name;
				this.tooltip = tooltip;
				this.extend = extend;

				this.colorBtn = cinit(new ColorButton(1));
				this.texButton = cinit(new ImageBtn());

				this.colorRB = new guiRadioButton(Intl.intl("Color:"));
				this.imgRB = new guiRadioButton(Intl.intl("Texture Image:"));

				if (IMatAttrs.canRedirect(channel)) {
					fromDiffuseRB = new guiRadioButton(Intl.intl("From Diffuse/Albedo"));
					fromDiffuseRB.setToolTipText(Intl.intl("Takes the properties from the Diffuse/Albedo settings, which may help to improve the brightness of a material."));
				}else {
					fromDiffuseRB = null;
				}

				// The Diffuse/Albedo radio may be null, so it is filtered out before listeners are
				// attached.
				Stream.of(colorRB, imgRB, fromDiffuseRB)
					.filter(Objects::nonNull)
					.forEach(c -> c.addActionListener((e) -> setModified(true)));

				ButtonGroup group = guiUtil.group(new AbstractButton[] {colorRB, imgRB, fromDiffuseRB});

				// Remember the last non-image selection to restore when image selection is cancelled.
				AbstractButton[] prevBtn = new AbstractButton[] {null};
				// Records the last selected radio other than the image one. The one-slot array
				// lets the lambdas change it while the variable itself stays effectively final.
				theUtil.toStream(group.getElements()).forEach(b -> {
					b.addItemListener(e -> {
						if (e.getStateChange() == ItemEvent.SELECTED && b != imgRB) {
							prevBtn[0] = b;
						}
					});
				});
				imgRB.addActionListener((e) -> {
					// Example: with Color selected, choosing Texture Image with no image opens the
					// chooser. Cancelling it selects Color again. If no other radio was ever
					// selected, the image radio stays selected.
					if (!chooseImage(texButton, name, false) && prevBtn[0] != null)
						prevBtn[0].setSelected(true);
				});
				this.colorBtn.addObserver((o, arg) -> setModified(true));
				// Clicking the texture button always opens the chooser, even when an image is
				// already set.
				this.texButton.addActionListener((e) -> chooseImage(texButton, name, true));
				this.texButton.addObserver((source, arg) -> setModified(true), false);

				LinkStatus.link(colorRB, new Component[]{
					colorBtn});
				LinkStatus.link(imgRB, new Component[]{
					texButton});
			}

			@Override
			public void load(IAdvancedMaterial entry) {
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				// With no material, the controls show a white color with no image.
				if (entry == null) {
					colorRB.setSelected(true);
					colorBtn.setColor(Color.WHITE);
					texButton.setImage(null);
					return;
				}

				if (channel != null) {
					// Set the title.
					String name = entry.getName();
					// Every color channel load sets the shared title to the material name.
					d_title.setText(name);

					// Initialize texture and color buttons.
					IMatAttrs attrs = entry.getAttributes();
					Texture diffTex = attrs.getTexture(channel);
					Color color = attrs.getColor(channel);
					colorBtn.setColor(color);

					// Initialize texture attributes.
					texButton.setImage((diffTex != null) ? diffTex.image : null);

					// A redirect to diffuse takes priority, then a texture; a channel with neither
					// shows the color choice.
					if (fromDiffuseRB != null &&
							attrs.getRedirect(channel) == MatChannel.DIFFUSE)
						fromDiffuseRB.setSelected(true);
					else if (diffTex == null)
					// Update the radio buttons.
						colorRB.setSelected(true);
					else
						imgRB.setSelected(true);
				}
			}

			@Override
			public void save(IAdvancedMaterial entry) {
				MatAttrs attrs = (MatAttrs)entry.getAttributes();
				Texture oldTex = attrs.getTexture(channel);

				Texture tex = null;
				// A texture is stored only when the image radio is selected and an image is
				// present; otherwise null clears the channel's texture.
				if (imgRB.isSelected() && texButton.getImage() != null) {
					// Keeps the UV set of the texture being replaced; a new texture gets "uvset".
					String uvSet = oldTex != null ? oldTex.uvSet : "uvset";
					tex = Texture.repeated(texButton.getImage(), uvSet);
				}

				Color color = colorBtn.getColor();
				// Alpha is always forced to 255.
				color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);

				// With no redirect chosen, the channel points at itself. The color and texture are
				// still saved while the channel is redirected.
				MatChannel redirect = channel;
				if (fromDiffuseRB != null && fromDiffuseRB.isSelected())
					redirect =  MatChannel.DIFFUSE;

				if (channel != null) {
					attrs = attrs.applyTexture(channel, tex);
					attrs = attrs.applyColor(channel, color);
					attrs = attrs.applyRedirect(channel, redirect);
				}

				entry.setAttributes(attrs);
			}

			@Override
			public void add(GridBagHelper gbh)
			{
				TitleSeparator title = new TitleSeparator(name);
				title.setToolTipText(tooltip);
				gbh.addFilledRow(title);
				gbh.indent();
				// A fill of 1.0 lets the color and texture controls stretch across the row.
				double fill = extend ? 1.0 : 0.0;
				if (fromDiffuseRB != null)
					gbh.addRow(fromDiffuseRB, 0);
				gbh.addRow(colorRB, colorBtn, 0, fill);
				gbh.addRow(imgRB, texButton, 0, fill);
				gbh.unindent();
			}
		}

		/**
		 * A channel properties class
		 */
		public class ValueChannelProps implements IChannelProps {
			public final MatChannel channel;
			public final String name;
			public final String tooltip;
			public final boolean extend;
			public final ImageBtn texButton;
			public final ValueField<UnitDouble> valueFld;

			private final UnitDouble d_defValue;
			private final Unit d_nativeUnit;

			private final guiRadioButton imgRB;
			private final guiRadioButton valueRB;

			/**
			 * A channel set by a scalar value or a texture. The value is stored in nativeUnit and
			 * shown in the unit from unitType, limited to range, with defVal as its reset value.
			 */
			public ValueChannelProps(MatChannel channel, String name, String tooltip,
					boolean extend, IUnitSrc unitType, double defVal, DoubleVR range, Unit nativeUnit) {
				this.channel = channel;
				this.name = name;
				this.tooltip = tooltip;
				this.extend = extend;

				this.texButton = cinit(new ImageBtn());
				this.valueFld = cinit(ValueFields.udFld(defVal, range, nativeUnit, unitType));
				this.d_nativeUnit = nativeUnit;
				this.d_defValue = new UnitDouble(defVal, nativeUnit);

				this.valueRB = new guiRadioButton(Intl.intl("Value:"));
				this.imgRB = new guiRadioButton(Intl.intl("Texture Image:"));

				this.valueRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setModified(true);
					}
				});
				this.imgRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setModified(true);
					}
				});

				// The second image listener asks for an image when none is set and goes back to
				// the value radio if the chooser is cancelled.
				this.imgRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (!chooseImage(texButton, name, false))
							valueRB.setSelected(true);
					}
				});

				new guiButtonGroup(this.valueRB, this.imgRB);

				this.valueFld.addValueCommitListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						setModified(true);
					}
				});
				this.texButton.addActionListener((e) -> chooseImage(texButton, name, true));
				this.texButton.addObserver(new IObserver() {
					@Override
					public void update(IObservable source, Object arg)
					{
						setModified(true);
					}
				}, false);

				LinkStatus.link(valueRB, new Component[]{
					valueFld});
				LinkStatus.link(imgRB, new Component[]{
					texButton});

				// Gives the value field the same preferred width as the texture button so the two
				// rows line up.
				valueFld.setPreferredSize(new Dimension(texButton.getPreferredSize().width,
						valueFld.getPreferredSize().height));
			}

			@Override
			public void load(IAdvancedMaterial entry) {
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				if (entry == null) {
					valueFld.setValue(d_defValue);
					texButton.setImage(null);
					return;
				}

				if (channel != null) {
					// Read the texture and value.
					IMatAttrs attrs = entry.getAttributes();
					Texture diffTex = attrs.getTexture(channel);
					double value = attrs.getValue(channel);

					// Update the radio buttons.
					if (diffTex == null) {
						valueRB.setSelected(true);
						valueFld.setValue(new UnitDouble(value, d_nativeUnit));
						texButton.setImage(null);
					} else {
						imgRB.setSelected(true);
						valueFld.setValue(d_defValue);
						texButton.setImage(diffTex.image);
					}
				}
			}

			@Override
			public void save(IAdvancedMaterial entry) {
				MatAttrs attrs = (MatAttrs)entry.getAttributes();

				Texture oldTex = attrs.getTexture(channel);

				Texture tex = null;
				if (imgRB.isSelected() && texButton.getImage() != null) {
					String uvSet = oldTex != null ? oldTex.uvSet : "uvset";
					tex = Texture.repeated(texButton.getImage(), uvSet);
				}

				// The field value is converted back into the native unit and stored even when a
				// texture is chosen.
				UnitDouble value = valueFld.getValue();

				if (channel != null) {
					attrs = attrs.applyTexture(channel, tex);
					attrs = attrs.applyValue(channel, value.getValue(d_nativeUnit));
				}

				entry.setAttributes(attrs);
			}

			@Override
			public void add(GridBagHelper gbh) {
				TitleSeparator title = new TitleSeparator(name);
				title.setToolTipText(tooltip);
				gbh.addFilledRow(title);
				gbh.indent();
				
				if (extend) {
					gbh.addRow(valueRB, valueFld, 0, 1.0);
					gbh.addRow(imgRB, texButton, 0, 1.0);
				}
				else {
					gbh.addRow(valueRB, valueFld, 0);
					gbh.addRow(imgRB, texButton, 0);
				}
				gbh.unindent();
			}
		}

		/**
		 * A scalar material property with no texture choice. Its add only indents a label and
		 * field without a title, so the row sits under the section added before it.
		 */
		public class ValueOnlyChannelProps implements IChannelProps {
			public final IMatAttrs.MatProp<Double> prop;
			public final String name;
			public final boolean extend;
			public final guiLabel label;
			public final ValueField<UnitDouble> valueFld;

			private final UnitDouble d_defValue;
			private final Unit d_nativeUnit;

			public ValueOnlyChannelProps(IMatAttrs.MatProp<Double> prop, String name,
					boolean extend, IUnitSrc unitType, double defVal, DoubleVR range, Unit nativeUnit)
			{
				this.prop = prop;
				this.name = name;
				this.extend = extend;

				this.label = new guiLabel(name);
				this.valueFld = cinit(ValueFields.udFld(defVal, range, nativeUnit, unitType));
				this.d_nativeUnit = nativeUnit;
				this.d_defValue = new UnitDouble(defVal, nativeUnit);

				this.valueFld.addValueCommitListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						setModified(true);
					}
				});
			}

			@Override
			public void load(IAdvancedMaterial entry) {
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				if (entry == null) {
					valueFld.setValue(d_defValue);
					return;
				}

				if (prop != null) {
					// Initialize the value field.
					IMatAttrs attrs = entry.getAttributes();
					// The stored value is unboxed from the property and wrapped in the native unit
					// for display.
					double value = attrs.get(prop);

					valueFld.setValue(new UnitDouble(value, d_nativeUnit));
				}
			}

			@Override
			public void save(IAdvancedMaterial entry) {
				MatAttrs attrs = (MatAttrs)entry.getAttributes();

				UnitDouble value = valueFld.getValue();

				if (prop != null)
					attrs = attrs.apply(prop, value.getValue(d_nativeUnit));

				entry.setAttributes(attrs);
			}

			@Override
			public void add(GridBagHelper gbh) {
				gbh.indent();

				if (extend)
					gbh.addRow(label, valueFld, 0, 1.0);
				else
					gbh.addRow(label, valueFld, 0);

				gbh.unindent();
			}
		}

		/**
		 * Edits a single bit of the options value with a checkbox. save sets or clears only that
		 * bit. Example: options 3 with flag 4 becomes 7 when checked and stays 3 when unchecked,
		 * since 3 & ~4 is 3.
		 */
		public class FlagChannelProps implements IChannelProps {

			private final int optflag;
			public final guiCheckBox valueFld;

			public FlagChannelProps(int optflag, String name) {
				this.optflag = optflag;

				this.valueFld = new guiCheckBox(name);
				this.valueFld.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setModified(true);
					}
				});
			}

			@Override
			public void load(IAdvancedMaterial entry) {
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				if (entry == null) {
					valueFld.setSelected(false);
					return;
				}

				// Read the option flag.
				IMatAttrs attrs = entry.getAttributes();
				// The box is checked when the flag bit is set in the stored options.
				boolean value = (attrs.getOptions() & optflag) != 0;

				// Update the check box.
				valueFld.setSelected(value);
			}

			@Override
			public void save(IAdvancedMaterial entry) {
				MatAttrs attrs = (MatAttrs)entry.getAttributes();

				int currentOptions = attrs.getOptions();

				if (valueFld.isSelected()) {
					attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions | optflag);
					entry.setAttributes(attrs);
				} else {
					attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions & ~optflag);
					entry.setAttributes(attrs);
				}
			}

			@Override
			public void add(GridBagHelper gbh) {
				gbh.indent();
				gbh.addRow(valueFld, 0);
				gbh.unindent();
			}
		}

		/**
		 * A channel properties class
		 */
		public class TextureChannelProps implements IChannelProps
		{
			public final MatChannel channel;
			public final String name;
			public final String tooltip;
			public final boolean extend;
			public final ImageBtn texButton;

			/**
			 * Private, yet EditorPnl reads it for its links and for validation, because nested
			 * classes share private access in Java.
			 */
			private final guiRadioButton noneRB;
			private final guiRadioButton imgRB;

			public TextureChannelProps(MatChannel channel, String name, String tooltip, boolean extend)
			{
				this.channel = channel;
				this.name = name;
				this.tooltip = tooltip;
				this.extend = extend;

				this.texButton = cinit(new ImageBtn());

				this.noneRB = new guiRadioButton(Intl.intl("None"));
				this.imgRB = new guiRadioButton(Intl.intl("Texture Image:"));

				this.noneRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setModified(true);
					}
				});
				this.imgRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setModified(true);
					}
				});

				// The second image listener asks for an image when none is set and goes back to
				// None if the chooser is cancelled.
				this.imgRB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (!chooseImage(texButton, name, false))
							noneRB.setSelected(true);
					}
				});

				new guiButtonGroup(this.noneRB, this.imgRB);

				this.texButton.addActionListener((e) -> chooseImage(texButton, name, true));
				this.texButton.addObserver(new IObserver()
					{
					public void update(IObservable source, Object arg)
					{
						setModified(true);
					}
				}, false);

				LinkStatus.link(imgRB, new Component[]{
					texButton});
			}

			public void load(IAdvancedMaterial entry) {
				setEnabled(entry != null && (entry.getAttributes() instanceof MatAttrs));

				if (entry == null) {
					noneRB.setSelected(true);
					texButton.setImage(null);
					return;
				}

				IMatAttrs attrs = entry.getAttributes();
				Texture diffTex = attrs.getTexture(channel);

				// Update the radio buttons.
				if (diffTex == null) {
					texButton.setImage(null);
					noneRB.setSelected(true);
				} else {
					imgRB.setSelected(true);
					texButton.setImage(diffTex.image);
				}
			}

			public void save(IAdvancedMaterial entry) {
				MatAttrs attrs = (MatAttrs)entry.getAttributes();
				Texture oldTex = attrs.getTexture(channel);

				Texture tex = null;
				// A texture is stored only when None is not selected and an image is present;
				// otherwise the channel's texture is cleared.
				if (!noneRB.isSelected() && texButton.getImage() != null) {
					String uvSet = oldTex != null ? oldTex.uvSet : "uvset";
					tex = Texture.repeated(texButton.getImage(), uvSet);
				}

				if (channel != null)
					attrs = attrs.applyTexture(channel, tex);

				entry.setAttributes(attrs);
			}

			@Override
			public void add(GridBagHelper gbh) {
				TitleSeparator title = new TitleSeparator(name);
				title.setToolTipText(tooltip);
				gbh.addFilledRow(title);
				gbh.indent();
				
				if (extend) {
					gbh.addRow(noneRB, 0, 1.0);
					gbh.addRow(imgRB, texButton, 0, 1.0);
				}
				else {
					gbh.addRow(noneRB, 0);
					gbh.addRow(imgRB, texButton, 0);
				}
				gbh.unindent();
			}
		}

		/**
		 * Switches between two groups of channel properties with a combo and a CardLayout. A
		 * cleared option flag means the first group, a set flag the second.
		 */
		public class SwapChannelProps implements IChannelProps {

			private final int optflag;
			private final String name;
			private final List<IChannelProps> option1;
			private final List<IChannelProps> option2;
			private final guiComboBox<String> combo;
			private final ItemListener comboModifedListener;
			private final CardLayout cardLayout = new CardLayout();
			private final guiPanel cardPanel;

			public SwapChannelProps(int optflag, String name,
									List<IChannelProps> option1, String option1Key,
									List<IChannelProps> option2, String option2Key) {
				this.optflag = optflag;
				this.name = name;
				this.option1 = option1;
				this.option2 = option2;

				guiPanel option1Card = new guiPanel(new GridBagLayout());
				guiPanel option2Card = new guiPanel(new GridBagLayout());
				this.cardPanel = new guiPanel(cardLayout);
				cardPanel.add(option1Card, option1Key);
				cardPanel.add(option2Card, option2Key);

				GridBagHelper g1 = new GridBagHelper(option1Card);
				GridBagHelper g2 = new GridBagHelper(option2Card);

				for (IChannelProps channel: option1) channel.add(g1);
				GridBagUtil.addVerticalGlue(g1.getPanel());
				for (IChannelProps channel: option2) channel.add(g2);
				GridBagUtil.addVerticalGlue(g2.getPanel());

				cardLayout.show(cardPanel, option1Key);

				String[] options = new String[] {option1Key, option2Key};
				this.combo = new guiComboBox<String>(options);
				// Switches the card on every combo change, including those made by load.
				this.combo.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (combo.getSelectedItem().equals(option1Key))
							cardLayout.show(cardPanel, option1Key);
						else if (combo.getSelectedItem().equals(option2Key))
							cardLayout.show(cardPanel, option2Key);
					}
				});

				this.comboModifedListener = new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						setModified(true);
					}
				};
			}

			@Override
			public void load(IAdvancedMaterial entry) {
				combo.removeItemListener(comboModifedListener);
				// The modified listener is detached while load sets the index, so loading is not
				// counted as an edit. There is no null check here, so entry must be non-null.
				if ((entry.getAttributes().getOptions() & optflag) == 0)
					combo.setSelectedIndex(0);
				else
					combo.setSelectedIndex(1);

				// Track modifications only after the initial selection is set.
				combo.addItemListener(comboModifedListener);

				// Both groups are loaded so switching the combo shows stored values.
				for (IChannelProps channel: option1) channel.load(entry);
				for (IChannelProps channel: option2) channel.load(entry);
			}

			@Override
			public void save(IAdvancedMaterial entry) {
				// Save the selected option and update its flag.
				if (combo.getSelectedIndex() == 0) {
					// Only the visible group is saved. Options are read again afterwards, so a
					// flag written by a member of the group, such as the Y-down checkbox, is kept
					// when this flag is set or cleared.
					for (IChannelProps channel: option1) channel.save(entry);
					MatAttrs attrs = (MatAttrs)entry.getAttributes();
					int currentOptions = attrs.getOptions();
					attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions & ~optflag);
					entry.setAttributes(attrs);
				} else {
					for (IChannelProps channel: option2) channel.save(entry);
					MatAttrs attrs = (MatAttrs)entry.getAttributes();
					int currentOptions = attrs.getOptions();
					attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions | optflag);
					entry.setAttributes(attrs);
				}
			}

			@Override
			public void add(GridBagHelper gbh) {
				JLabel title = new JLabel(name);
				// The label and combo share one row, with the selected card indented below.
				gbh.addRow(title, combo, 1.0);
				gbh.indent();
				gbh.addRow(cardPanel, 0, 1.0);
				gbh.unindent();
			}
		}

		/**
		 * An interface for the properties of a material channel.
		 */
		public interface IChannelProps
		{
			/**
			 * load fills the controls from a material, save writes them back as new attributes,
			 * and add places the controls into a GridBagHelper.
			 */
			void load(IAdvancedMaterial entry);
			void save(IAdvancedMaterial entry);
			void add(GridBagHelper gbh);
		}
	}

	protected void showException(Exception e, String msg) {
		// Shows the exception in an error dialog over this dialog, titled with the translated
		// "Error".
		guiUtil.showError(this, Intl.intl("Error"), msg, e);
	}

	/**
	 * Displays an object's texture and solid color.
	 */
	private static class ImagePanel extends guiPanel {

		private static final long serialVersionUID = 1L;

		//---
		// Members
		//---

		private IAdvancedMaterial d_choice;

		private final MatChannel d_channel;

		//---
		// Constructor
		//---

		// Constructor
		public ImagePanel(MatChannel channel) {
			d_channel = channel;
		}

		//---
		// Methods
		//---

		// Sets the selected object.
		public void setAppearance(IAdvancedMaterial mat) {
			// Store variables.
			d_choice = mat;

			// Repaint.
			repaint();
		}

		//---
		// Methods - Other
		//---

		@Override
		public void paintComponent(Graphics g) {
			// Call superclass.
			super.paintComponent(g);
			
			// Get intermediate parameters.
			Graphics2D g2d = (Graphics2D) g;
			// Only the width and height of the bounds are used to center the placeholder text.
			Rectangle visrect = getBounds();
			
			// Null choice.
			if (d_choice == null) {
				// Draw the no material string.
				FontMetrics fm =  g2d.getFontMetrics();
				String str = Intl.intl("No Material");
				Rectangle2D bnds = fm.getStringBounds(str, g2d);
				// Example: a panel 400 wide and a text 80 wide give x = 200 - 40 = 160.
				int x = visrect.width/2 - (int)(bnds.getWidth() / 2);
				int y = visrect.height/2 - (int)(bnds.getHeight() / 2);
				g2d.setColor(Color.BLACK);
				g2d.drawString(str, x, y);
				return;
			}

			if (d_choice.getAttributes().getTexture(d_channel) != null) {
				// Get the texture image.
				Texture tex = d_choice.getAttributes().getTexture(d_channel);
				// If the image cannot be turned into a BufferedImage, only the background is
				// painted.
				BufferedImage img = guiUtil.getBufferedImage(tex.image);
				if (img == null)
					return;

				// Get the texture parameters.
				int wid = img.getWidth();
				int ht = img.getHeight();

				// Translate and scale graphics.
				double sx = Math.min(1.0, ((double) getWidth() / (double) wid));
				double sy = Math.min(1.0, ((double) getHeight() / (double) ht));
				double scale = Math.min(sx, sy);
				double swid = scale * wid;
				double sht = scale * ht;
				double tx = Math.max(0.0, ((double) getWidth() - swid)/2.0);
				double ty = Math.max(0.0, ((double) getHeight() - sht)/2.0);

				AffineTransform xform = new AffineTransform();
				xform.translate(tx, ty);
				xform.scale(scale, scale);

				// Draw the image.
				g2d.drawImage(img, xform, this);
			} else {
				Color color = d_choice.getAttributes().getColor(d_channel);

				// Get the image size.
				double wid = 128;
				double ht = 128;

				// Get the centered position.
				double centerx = getWidth() * 0.5;
				double centery = getHeight() * 0.5;

				// Draw the image.
				g2d.setColor(color);
				g2d.fillRect((int)Math.round(centerx - wid * 0.5),
							 (int)Math.round(centery - ht * 0.5), (int)wid, (int)ht);
			}
		}

	}

	/**
	 * Displays an object's texture as a tiled image or a solid color.
	 */
	private static class TiledPanel extends guiPanel {

		private static final long serialVersionUID = 1L;

		//---
		// Members
		//---

		// The material channel
		private final MatChannel d_channel;

		// The material
		private IAdvancedMaterial d_choice;

		//---
		// Constructor
		//---

		// Constructor
		public TiledPanel(MatChannel channel) {
			d_channel = channel;
		}

		//---
		// Methods
		//---

		// Sets the selected object.
		public void setAppearance(IAdvancedMaterial choice) {
			// Store variables.
			d_choice = choice;

			// Repaint.
			repaint();
		}

		//---
		// Methods - Other
		//---

		@Override
		public void paintComponent(Graphics g) {
			// Call superclass.
			super.paintComponent(g);
			
			// Get intermediate parameters.
			Graphics2D g2d = (Graphics2D) g;
			Rectangle visrect = getBounds();

			// Null choice.
			if (d_choice == null) {
				// Draw the no material string.
				FontMetrics fm =  g2d.getFontMetrics();
				String str = Intl.intl("No Material");
				Rectangle2D bnds = fm.getStringBounds(str, g2d);
				int x = visrect.width/2 - (int)(bnds.getWidth() / 2);
				int y = visrect.height/2 - (int)(bnds.getHeight() / 2);
				g2d.setColor(Color.BLACK);
				g2d.drawString(str, x, y);
				return;
			}

			if (d_choice.getAttributes().getTexture(d_channel) != null) {
				// Get the texture image.
				Texture tex = d_choice.getAttributes().getTexture(d_channel);
				BufferedImage img = guiUtil.getBufferedImage(tex.image);
				if (img == null)
					return;
				
				// Get the image parameters.
				int wid = img.getWidth();
				int ht = img.getHeight();

				// Get the tile counts (rounded up).
				int tx = (visrect.width + wid - 1) / wid;
				int ty = (visrect.height + ht - 1) / ht;
				
				// Draw the images.
				for (int i = 0; i < tx; i++)
					for (int j = 0; j < ty; j++)
						g2d.drawImage(img, null, i * wid, j * ht);
			} else {
				// Get the color.
				Color color = d_choice.getAttributes().getColor(d_channel);
				g2d.setColor(color);
				// With no texture, the whole panel is filled with the channel color.
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}


	/**
	 * Each of the four button actions carries a translated label and passes the event to its
	 * matching abstract handler.
	 */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public NewAction() {
			super(Intl.intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
            AMaterialDialog.this.actionNew(e);
		}
	}

	private class ImportAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public ImportAction() {
			super(Intl.intl("Import") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
            AMaterialDialog.this.actionImport(e);
		}
	}

	private class RemoveUnusedAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public RemoveUnusedAction() {
			super(Intl.intl("Remove Unused") + "...");
		    // The tooltip text describes what the subclass handler does.
		    putValue(SHORT_DESCRIPTION, Intl.intl("Removes unused materials unless stored in the global database."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
            AMaterialDialog.this.actionRemoveUnused(e);
		}
	}

	/**
	 * Removes materials.
	 */
	private class RemoveAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public RemoveAction() {
			super(Intl.intl("Remove") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
            AMaterialDialog.this.actionRemove(e);
		}
	}

	//---
	// Materials
	//---

	// Updates the materials list from the database.
	protected void updateMaterialsList(boolean includeNull) {
		// Create the list.
		d_materials = new ArrayList<TMaterial>(d_texDB.flatten(d_materialClass));

		// Add the null material.
		if (includeNull)
			d_materials.add(null);

		// Sort by name.
		sortMaterials();

		// Update the icons panel.
		d_iconsPanel.update(new ArrayList(d_materials));
	}

	// Sorts the materials.
	private void sortMaterials() {
		// Sort by name.
		Collections.sort(d_materials, new Comparator<IAdvancedMaterial>() {
				// Sorts null first, so the "<No Material>" entry is always at index 0, which
				// ListPanel.updateSel relies on. Names compare without regard to case, so "apple"
				// comes before "Brick".
				@Override
				public int compare(IAdvancedMaterial o1, IAdvancedMaterial o2) {
					// Equality.
					if (o1 == o2)
						return 0;

					// Null.
					if (o1 == null)
						return -1;
					if (o2 == null)
						return 1;

					// Compare the names.
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
	}

	//---
	// Methods - IEventObserver Interface
	//---

	@Override
	public void update(Events events) {
		// Material additions and removals.
		IEventRecord<TMaterial> mevts = events.getEvents(d_materialClass);

		// Track what needs updating.
		boolean sort = false;
		// Additions are appended and the list is sorted only if there were any. A new material
		// becomes the selection only when nothing was selected. Removing the selected material
		// clears the selection, even if other materials were added in the same batch.
		boolean updatePnl = false;

		// Find a new object to select if current choice gets removed.
		TMaterial newSel = d_choice;

		// Apply additions.
		for (TMaterial mat : mevts.getAddedObjs()) {
			// Select the first new material, but only if we are replacing null.
			if (newSel == null)
				newSel = mat;

			// Add the material.
			d_materials.add(mat);
			// The first added material is chosen only while newSel is still null, so later
			// additions in the same batch do not change it.
			updatePnl = true;
			sort = true;
		}

		// Apply removals.
		for (IAdvancedMaterial mat : mevts.getRemovedObjs()) {
			// Check for selected material removal.
			if (mat.equals(d_choice))
				newSel = null;

			// Remove the material from panel.
			d_materials.remove(mat);
			// List.remove drops only the first equal entry.
			updatePnl = true;
		}

		// Apply updates.
		if (sort)
			sortMaterials();

		// The view gets a copy, so later changes to d_materials do not reach it until the next
		// update.
		if (updatePnl) {
			// Update the icon panel.
			d_iconsPanel.update(new ArrayList(d_materials));
			
			// Repaint the panel.
			repaint();
		}
		
		// Set selection.
		setChoice(newSel);
	}

	//---
	// Nested Types
	//---

	private interface IconView extends ItemSelectable {

	/**
	 * update refills the view from the given materials. updateSel selects a material, where null
	 * means the no-material entry. getPanel returns the component that IconsPanel puts into its
	 * card layout.
	 */
	public void update(List<IAdvancedMaterial> materials);

	public void updateSel(IAdvancedMaterial choice);

	public JComponent getPanel();
    }
}
