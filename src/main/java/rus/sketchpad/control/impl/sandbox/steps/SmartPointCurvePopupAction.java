/*
 * A popup menu item for one candidate curve. Choosing it makes SmartPointStep attach a point to
 * that curve near the stored logical place, reusing the preview point when there is one, and then
 * complete the step.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;

/**
 * a simple action that simplifies the choice of the proper reference curve
 */
class SmartPointCurvePopupAction extends AbstractAction {
    private final IParametricCurveObject curve;
	private final Vector2D place;
	final SmartPointStep step;

	public SmartPointCurvePopupAction(SmartPointStep step, IParametricCurveObject curve, Vector2D place) {
		super(curve.toString());
		this.step = step;
	    this.curve = curve;
		this.place = place;
	}

	public void actionPerformed(ActionEvent e) {
		step.reportSingleCurve(curve, place);
	}
}
