/*
 * Change listener that copies one radio button's selection into a boolean value model.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LabelViewControllerClosure implements ChangeListener {

	private final JRadioButton button;
	private final ValueModel model;
	private final LabelViewController controller;
	
	LabelViewControllerClosure(LabelViewController controller, JRadioButton button, ValueModel model) {
		this.controller = controller;
		this.button = button;
		this.model = model;
	}

	public void stateChanged(ChangeEvent e) {
		// Change events also fire on rollover, press and arm, so the model may be set to the same
		// value several times; only selection decides it.
		if (button.isSelected()) model.setValue(Boolean.TRUE);
		else model.setValue(Boolean.FALSE);
	}

}
