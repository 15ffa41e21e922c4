/*
 * A small floating dialog that mirrors ObjectChooserField2's controls: it builds the same layout,
 * then takes over the chooser's combo model and toggle model so selection and capture state appear
 * in both windows. Its owner is the owner of the chooser's host dialog, and it is placed relative
 * to that window. ToolWindowListener handles its window events.
 */
package rus.sketchpad.gui.components;

import java.awt.Dimension;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import rus.sketchpad.view.ComponentFormatter;

@SuppressWarnings("serial")
class ToolWindow extends JDialog {

	final JComboBox label = new JComboBox();

	final JToggleButton btnCaptureFocus = new JToggleButton();

	private final WindowListener windowListener = new ToolWindowListener(this);

	final ComboBoxModel oldModel;

	final ObjectChooserField2 chooser;

	@SuppressWarnings("unchecked")
	public ToolWindow(ObjectChooserField2 cbo) {
		// Needs a non-null host (switchMode checks this) whose owner is a JFrame, or the cast
		// throws ClassCastException.
		super((JFrame)cbo.getHost().getOwner());
		this.chooser = cbo;
		JPanel contentPane = (JPanel) getContentPane();
		ObjectChooserField2.initGUI(contentPane, cbo.captureFocusModel,
				btnCaptureFocus, label);
		// The combo's own model is kept in oldModel before the chooser's model replaces it.
		oldModel = label.getModel();
		label.setModel(cbo.label.getModel());
		// Installs the chooser's names resolver and formatter in the same order, so items render
		// as they do in the chooser.
		ComponentFormatter.install(label, cbo.namesResolver);
		ComponentFormatter.install(label, cbo.formatter);

		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 12));

		addWindowListener(windowListener);

		setResizable(false);
		pack();

		Dimension ownersize = getOwner().getSize();
		Dimension mysize = getSize();
		// Places the window near the owner's right edge and 30% down. For example, an 800x600
		// owner and a 150x40 window give the position (500, 180).
		setLocation(ownersize.width - 2 * mysize.width,
				(int) (ownersize.height * .3));
	}

}
