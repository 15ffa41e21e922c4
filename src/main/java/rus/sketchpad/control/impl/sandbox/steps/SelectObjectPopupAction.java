/*
 * A popup menu item for one candidate object found under the cursor. Its label is the object's
 * toString. Choosing it hands the object and the logical click place back to the selection step,
 * which pushes both and completes.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;

/**
 * special action for simplifying the search
 */
class SelectObjectPopupAction extends AbstractAction {
    private final ICanvasObject object;
	private final Vector2D place;
	final SelectObjectStep step;

	public SelectObjectPopupAction(SelectObjectStep step, ICanvasObject object, Vector2D place) {
		super(object.toString());
		this.step = step;
	    this.object = object;
		this.place = place;
	}

	public void actionPerformed(ActionEvent e) {
		step.reportFoundObject(object, place);
	}
}
