/*
 * Runs a construction as a fixed sequence of ControllerStep objects, with one list of collected
 * objects per step. A left press hands the mouse point to the current step, and any object the
 * step returns is recorded in that step's list. The object is selected if it is already on the
 * sheet, or added as a temporary object otherwise. Non-greedy steps then advance at once, while
 * greedy ones wait for stateSwitchKey. Advancing past the last step calls complete() and then
 * clear(). initialize must run before the other handlers, since it initializes the steps and
 * creates the lists they fill.
 */
package rus.sketchpad.control.impl;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.step.ControllerStep;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.view.IViewCanvas;

public abstract class BaseMultistepController extends AbstractUserActionController {

	private Point lastMousePressedLocation = null;
	/**
	 * Set when the cursor leaves the last point collected in step 0, and reset when a new object
	 * is collected. While false, mouseMoved does not roll over that last point, so a point just
	 * placed is not highlighted until the cursor has left it once.
	 */
	private boolean pendingRollover = false;

	protected boolean drag = false;

	protected Point getLastMousePressedLocation() {
		return lastMousePressedLocation;
	}

	protected void setLastMousePressedLocation(Point lastMousePressedLocation) {
		this.lastMousePressedLocation = lastMousePressedLocation;
	}

	/**
	 * Compared with KeyEvent.getKeyCode(); the constructor replaces this Enter default.
	 */
	protected int stateSwitchKey = KeyEvent.VK_ENTER;

	protected ControllerStep currentStep;
	protected ControllerStep[] steps;
	protected int currentStepNum;
	/**
	 * Parallel to steps, one list per step; the lists are created in initialize and only emptied,
	 * never replaced, by clear.
	 */
	protected List[] result;

	public BaseMultistepController(String name, ControllerStep[] steps, int stateSwitchKey) {
		super(name); 
        this.steps = steps;
        this.stateSwitchKey = stateSwitchKey;
        result = new List[steps.length];
    }


	/**
	 * {@inheritDoc}
	 */

    @Override
	public void initialize(IApplicationGlobal aGlobal, IActionDispatcher aActionDispatcher) {
		super.initialize(aGlobal, aActionDispatcher);
		
		// Each step gets this controller and a fresh list, and the construction restarts at step
		// 0.
		for (int i = 0; i < steps.length; i++) {
			steps[i].init(this);
			result[i] = new ArrayList();
		}
		currentStepNum = 0;
		currentStep = steps[currentStepNum];
	}

	/**
	 * {@inheritDoc}
	 */


    @Override
	public void mousePressed(MouseEvent event) {
		super.mousePressed(event);

		if (!SwingUtilities.isLeftMouseButton(event)) {
			return;
		}

		// The step is given the press point before it is asked for a result; a null result means
		// the press is ignored and the step stays current.
		currentStep.setPoint(event.getPoint());
		ICanvasObject object = currentStep.getOrConstructResult();

        if (null != object) {

			result[currentStepNum].add(object);
			pendingRollover = false;
			// Objects already on the sheet are only selected; new ones become temporary objects,
			// which operationCancelled drops through rollbackTemporary.
			if (getActiveSheet().getObjects().contains(object)) {
				getActiveSheet().getSelection().add(object);
			} else {
				getActiveSheet().addTemporaryObject(object);
			}

            onNextObject();

			// A greedy step stays current and keeps collecting until stateSwitchKey is pressed.
			if (!currentStep.isGreedy()) {
				nextStep();
			}

		}

	}

	/**
	 * Hook called after each object is recorded and selected, before the step may advance.
	 */
	protected void onNextObject() {

	}

	/**
	 * {@inheritDoc}
	 */


    @Override
	public void mouseMoved(MouseEvent event) {
		super.mouseMoved(event);
		Point point = event.getPoint();

		// Rollover is rebuilt from the current step's candidates at this point.
		currentStep.setPoint(event.getPoint());
		List check = currentStep.getResult();

		getViewCanvas().clearRollover();

		for (Object aCheck : check) {
			getViewCanvas().addRolloverObject((ICanvasObject) aCheck);
		}

        // get start locations
        Iterator it = result[0].iterator();

        while (it.hasNext()) {
			IPointObject obj = (IPointObject) it.next();

			IViewCanvas canvas = getApplication().getViewManager().getViewCanvas();

			ISheet sheet = getApplication().getWorkbook().getActiveSheet();

			// The selection spot is converted to logical units so it can be compared with each
			// point's proximity to the cursor.
			double dist = canvas.getSpace().scaleToLogical(
					getApplication().getConstructionDefaults().getSelectionSpot());
			if (obj.getController().proximity(sheet, canvas, point).compareTo(dist) <= 0) {
				// The iterator has no next element, so this is the most recently collected point.
				if (!it.hasNext()) { // last
					if (pendingRollover) {
						canvas.addRolloverObject(obj);
					}
				} else {
					// may rollover
					canvas.addRolloverObject(obj);
				}
			} else {
				if (!it.hasNext()) { // last
					// moved outside the last point -> it may be rolled over again
					pendingRollover = true;
				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */


    @Override
	public void execute(ActionControllerEvent event) {
		super.execute(event);
		// Each execution starts again from step 0 with empty lists.
		clear();
	}

	/**
	 * {@inheritDoc}
	 */


    @Override
	public void keyPressed(KeyEvent event) {
		super.keyPressed(event);

		// The key is ignored while the current step has collected nothing, so no step can be
		// finished empty.
		if (event.getKeyCode() == stateSwitchKey && !result[currentStepNum].isEmpty()) {
			nextStep();
		}
	}

	protected void nextStep() {
		// complete() runs before clear(), so it still sees every filled list; clear() then empties
		// them. Temporary objects are not rolled back on this path.
		if (currentStepNum == steps.length - 1) {

			complete();
			clear();
			getActiveSheet().getSelection().clear();

		} else {
			currentStepNum++;
			currentStep = steps[currentStepNum];

			getViewCanvas().setCursor(
					SketchpadResources.getCursorByName(steps[currentStepNum].getCursor()));
			getApplication().getViewManager().showStatus(
					SketchpadResources.getString(steps[currentStepNum].getMessage()));
		}
	}

	abstract protected void complete();


	/**
	 * {@inheritDoc}
	 */


    @Override
	public void operationCancelled() {
		super.operationCancelled();
		// Temporary objects are rolled back before the lists are reset.
		getActiveSheet().rollbackTemporary();
		clear();
		getActiveSheet().getSelection().clear();
	}

	public void clear() {
		currentStepNum = 0;

		currentStep = steps[currentStepNum];

		getViewCanvas().setCursor(SketchpadResources.getCursorByName(steps[currentStepNum].getCursor()));
		getApplication().getViewManager().showStatus(SketchpadResources.getString(steps[currentStepNum].getMessage()));

		for (int i = 0; i < result.length; i++) {
			List aResult = result[i];
			aResult.clear();
		}

		// After the reset currentStep is step 0, so only that step's filter type is nulled.
		currentStep.setFilterType(null);
	}
}
