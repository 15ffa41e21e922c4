/*
 * Lets the user pick a canvas object from a non-editable combo box, which lists the host sheet's
 * descendants that pass a filter, next to a toggle button whose model drives capturing of canvas
 * input. Every change of selection goes through setSelectedObject, which updates the combo and
 * notifies change listeners only when the value differs from the current one. switchMode can move
 * the same controls into a floating ToolWindow that shares the combo model and the button model,
 * and it hides the host dialog while that window is shown. Changing the filter restarts a capture
 * this field holds and rebuilds the list.
 */
package rus.sketchpad.gui.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import filter.TrueFilter;
import filter.TypeFilter;
import filter.Filter;
import richtext.ObjectFormatter;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.CapturingInput;
import rus.sketchpad.gui.commands.ToggleButtonModelEx;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.ObjectUtils;
import richtext.NamesResolver;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ComponentFormatter;

/**
 * 
 * @implements CapturingInput
 */
@SuppressWarnings("serial")
public class ObjectChooserField2 extends CanvasInputPanel implements CapturingInput {

	/**
	 * Loaded once and shared by every instance, including the copy of the controls in ToolWindow.
	 */
	private static final ImageIcon CAPTURE_FOCUS_ICON = ResourceHelper
			.loadIcon("icons/button-target.gif");

	private static final String EMPTY_VALUE = "----";

	/**
	 * Both borders take 2 pixels on each side (a 2-pixel line here, 1 empty plus 1 line below), so
	 * swapping them never changes the combo's size or layout.
	 */
	static final Border THICK_BORDER = BorderFactory.createLineBorder(
			Color.BLACK, 2);

	static final Border THIN_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory
					.createLineBorder(Color.BLACK, 1));

	private String title;

	/**
	 * Package-visible because ToolWindow reuses this combo's model, so an item chosen in either
	 * window shows in both.
	 */
	final JComboBox label = new JComboBox();

	private final JToggleButton btnCaptureFocus = new JToggleButton();

	/**
	 * Also set on the ToolWindow button, so both toggles show one capture state.
	 */
	final ButtonModel captureFocusModel = new ToggleButtonModelEx();

	/**
	 * This instance's identity is what isGathererCaptured checks to tell whether this field holds
	 * the capture.
	 */
	final ObjectGathererCallback callback = new ObjectGathererCallback(this);

	/**
	 * A single listener instance is registered on the panel, the combo and the button.
	 */
	private final FocusListener focusListener = new FocusHandler(this);

	/**
	 * Non-null only while the floating window is shown; null means short mode.
	 */
	private ToolWindow toolWindow = null;

	private ICanvasObject selectedObject;

	/**
	 * Kept so ToolWindow can install the same resolver on its combo.
	 */
	NamesResolver namesResolver;

	ObjectFormatter formatter = ComponentFormatter.LISTS_FORMATTER;

	/**
	 * Never null: setObjectFilter rejects null, and the default accepts everything.
	 */
	private Filter objectFilter = TrueFilter.INSTANCE;

	private final ChangeListenerList listeners = new ChangeListenerList();

	@SuppressWarnings("serial")
	public ObjectChooserField2() {
		// initGUI is static so ToolWindow can build an identical layout around its own button and
		// combo.
		initGUI(this, captureFocusModel, btnCaptureFocus, label);

		ComponentFormatter.install(label, formatter);
		label.addItemListener(new ItemSelectionHandler(this));
		captureFocusModel.addActionListener(new CaptureActionHandler(this));

		setFocusable(true);
		addFocusListener(focusListener);
		label.addFocusListener(focusListener);
		btnCaptureFocus.addFocusListener(focusListener);

		setSelectedObject(null);
	}

	@SuppressWarnings("unchecked")
	protected static void initGUI(Container c, ButtonModel btnModel,
			JToggleButton btn, JComboBox label) {
		// Column 1 grows from at least 70dlu, a 3dlu gap follows, and column 3 fits the button;
		// rows 1 and 3 grow, so the controls in row 2 stay vertically centred.
		c
				.setLayout(new FormLayout("f:70dlu:g, 3dlu, pref",
						"f:p:g, f:pref, f:p:g"));
		CellConstraints cc = new CellConstraints();
		label.setEditable(false);
		label.setAlignmentX(Component.RIGHT_ALIGNMENT);
		label.setBorder(THIN_BORDER);
		c.add(label, cc.xy(1, 2));

		btn.setIcon(CAPTURE_FOCUS_ICON);
		btn.setFocusPainted(false);
		btn.setFocusable(false);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setModel(btnModel);
		c.add(btn, cc.xy(3, 2));
	}

	/**
	 * Entering full mode creates the tool window only once and hides the host dialog; leaving it
	 * drops the window and shows the dialog again. A repeated call in the same mode does nothing,
	 * and so does any call when there is no host.
	 */
	public void switchMode(boolean isFullMode) {
		PropertiesEditorDialogMulti dlg = getHost();
		if (dlg == null) {
			// nothing is attached to the inspector
		} else {
			if (isFullMode) {
				if (toolWindow == null) {
					toolWindow = new ToolWindow(this);
					if (dlg.isVisible()) {
						dlg.setVisible(false);
					}
					toolWindow.setVisible(true);
				}
			} else {
				if (toolWindow != null) {
					toolWindow.setVisible(false);
					toolWindow = null;
					if (!dlg.isVisible()) {
						dlg.setVisible(true);
					}
				}
			}
		}
	}

	protected void switchShortMode() {
		// A null toolWindow means short mode, so this passes true and switches to full mode, and
		// the reverse when the window exists.
		switchMode(toolWindow == null);
	}

	public ICanvasObject getSelectedObject() {
		return selectedObject;
	}

	public void setSelectedObject(ICanvasObject value) {
		// Setting the value already held leaves the combo alone and fires no change event.
		if (!ObjectUtils.nullSafeEquals(selectedObject, value)) {
			selectedObject = value;
			setValueInField(value);
			listeners.notifyChanged(this);
		}
	}

	private void setValueInField(ICanvasObject v) {
		if (selectedObject == null) {
			label.setSelectedItem(null);
		} else {
			label.setSelectedItem(v);
		}
	}

	@Override
	public void setEnabled(boolean newState) {
		super.setEnabled(newState);
		captureFocusModel.setEnabled(newState);
		label.setEnabled(newState);
		// A disabled field goes back to the thin border and gives up its capture.
		if (!newState) {
			label.setBorder(THIN_BORDER);
			releaseCapture();
		}
	}

	public Filter getObjectFilter() {
		return objectFilter;
	}

	public void setObjectFilter(Filter objectFilter) {
		if (objectFilter == null) {
			throw new NullPointerException("objectFilter can't be null");
		}
		// Compared by reference. A running capture is released first because startCapture does
		// nothing while this field is still captured, and restarting it applies the new filter.
		if (this.objectFilter != objectFilter) {
			this.objectFilter = objectFilter;
			if (isGathererCaptured(callback)) {
				releaseCapture();
				startCapture();
			}
		}
		// Runs even when the same filter is passed again.
		rebuildObjectsList();
	}

	@SuppressWarnings("unchecked")
	private void rebuildObjectsList() {
		// Rebuilt from scratch; the leading null item is the empty choice. For example, a sheet
		// with three descendants of which one passes the filter leaves the combo holding null and
		// that one object.
		label.removeAllItems();
		label.addItem(null);
		if (getHost() != null) {
			ISheet sheet = getHost().getSheet();

			if (sheet != null) {
				List objects = ModelHelpers
						.descendants(sheet.getRootFrame());
				// The result is not kept, so the filtering applies to the list that is passed in.
				ModelHelpers.filter(objects, objectFilter);

				for (ICanvasObject obj : (List<ICanvasObject>) objects) {
					label.addItem(obj);
				}
			}
		}
		// Restores the selection that removeAllItems cleared.
		label.setSelectedItem(selectedObject);
	}

	public void setNamesResolver(NamesResolver namesResolver) {
		this.namesResolver = namesResolver;
		ComponentFormatter.install(label, namesResolver);
	}

	public void setObjectFormatter(ObjectFormatter formatter) {
		this.formatter = formatter;
		ComponentFormatter.install(label, formatter);
	}

	/**
	 * Maps the three known parameter names to their setters; returns false for any other name. A
	 * value of the wrong type makes the cast throw ClassCastException.
	 */
	public boolean setParameter(String name, Object value) {
		if ("objectFilter".equals(name)) {
			setObjectFilter((Filter) value);
			return true;
		} else if ("namesResolver".equals(name)) {
			setNamesResolver((NamesResolver) value);
			return true;
		} else if ("objectFormatter".equals(name)) {
			setObjectFormatter((ObjectFormatter) value);
			return true;
		}

		return false;
	}

	public void startCapture() {
		// Does nothing if this field already holds the capture.
		if (!isGathererCaptured(callback)) {
			captureGathererInput(callback, objectFilter);
		}
	}

	public void releaseCapture() {
	}

	public void setFilterClass(String className) throws Exception {
		// Exceptions from Class.forName, such as an unknown class name, reach the caller.
		setObjectFilter(new TypeFilter(Class.forName(className)));
	}

	public void addChangeListener(ChangeListener l) {
		listeners.addListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.removeListener(l);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public static void main(String[] arg) throws Exception {

	}

}
