/*
 * Lets a checkbox placed on the canvas act as a live Swing control while it can still be selected
 * and resized through the inherited resize controller. On the first mouse event the controller
 * registers itself on the checkbox. After that, clicks fire the object's event target and model
 * changes invalidate the object for redraw. Deselection clears transient press and rollover state,
 * and only the border accepts rollover and clicks.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.CheckboxObject;
import rus.sketchpad.view.ViewCanvas;

public class CheckboxController extends ComponentResizeController implements ActionListener, ChangeListener {

	/**
	 * Set once in dispatchEvent so the listeners are added a single time; nothing here removes
	 * them.
	 */
	private boolean listenersAttached = false;

	public CheckboxController(ButtonComponent factory, CheckboxObject component) {
		super(factory, component);
		autoSelect = true;
	}

	public void actionPerformed(ActionEvent e) {
		((CheckboxObject)object).getEventTarget().fire();
	}

	public void stateChanged(ChangeEvent event) {
		((CheckboxObject)object).invalidate();
	}

	@Override
	protected void dispatchEvent(MouseEvent e) {
		// listeners are attached lazily on the first mouse event
		if (!listenersAttached) {
			AbstractButton button = ((CheckboxObject)object).getCheckbox();
			button.getModel().addChangeListener(CheckboxController.this);
			button.addActionListener(CheckboxController.this);
			listenersAttached = true;
		}
		super.dispatchEvent(e);
	}

	@Override
	public void onDeselect(ISheet sheet, ViewCanvas canvas, ICanvasObject object) {
		AbstractButton button = ((CheckboxObject)this.object).getCheckbox();
		ButtonModel model = button.getModel();
		boolean enabled = button.isEnabled();
		// With Swing's default button model, disabling drops the armed and pressed state without
		// firing an action, so deselecting does not trigger the event target; the earlier enabled
		// flag is restored afterwards.
		button.setEnabled(false);
		model.setRollover(false);
		model.setArmed(false);
		model.setPressed(false);
		button.setEnabled(enabled);
		super.onDeselect(sheet, canvas, object);
	}

	@Override
	public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point point) {
		return getComponentBorder().isOverBorder(point);
	}

	@Override
	public boolean isClickAllowed(ISheet sheet, ViewCanvas canvas, Point point) {
		return getComponentBorder().isOverBorder(point);
	}

	@Override
	public String getDefaultCursor() {
		return "ROLLOVER_CURSOR";
	}

}
