/*
 * Creates a parameter in two steps: a rectangle is dragged, then the new parameter's properties
 * are edited. Entering the edit step creates the parameter, adds it to the target frame, positions
 * it from the rectangle and hands it to the edit step. If editing ends with FALSE, the controller
 * resets instead of finishing.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.view.ViewCanvas;

/**
 * Создает параметр по заданным координатам
 */
public class ParameterController extends AbstractFsmController {
	private final RectangleSelectStep selectRectStep = new RectangleSelectStep("select-rectangle", "controllers.parameter.select-rect", "cursors.parameter");
	
	private final EditPropertiesStep editStep = new EditPropertiesStep("edit-parameter", "controllers.parameter.edit-object", "cursors.parameter");
	
	public ParameterController() {
		super("parameter", "undo.add.description.single");
		setSteps(selectRectStep, editStep);
		addTransition(selectRectStep, AbstractStep.COMPLETED_EVENT, editStep);
		addFinalTransition(editStep, AbstractStep.COMPLETED_EVENT);		
	}

	@Override
	protected void enterState(Object state) {
		if (state == editStep) {
			Rectangle rect = (Rectangle)getArgument(0, 0);
			
			ISheet sheet = getSheet();
			// Created at the origin with zero size; positionByTemplate sets the real place from
			// the rectangle afterwards. The cast selects the createParameter overload that takes a
			// String.
			ParameterObject parameter = SheetObjects.createParameter(sheet, Vector2D.ZERO, new Dimension(0, 0), (String)null);

			addObject(parameter, getTargetFrame());
			// Stored after the rectangle, which is why getTransactionName reads argument (0, 1).
			pushArgument(parameter);
			
			ViewCanvas view = getViewCanvas();
			SheetObjects.positionByTemplate(view, sheet, parameter, rect);			
			
			view.showObject(parameter);
			
			editStep.setObject(parameter);
		}
		if (isFinished()) {
			// A FALSE result from the edit step resets the controller rather than leaving the
			// construction finished.
			if (Boolean.FALSE.equals(getArgument(1, 0)))
				reset();
		}
	}

	@Override
	protected String getTransactionName() {
		return ResourceHelper.formatMessage(undoDescription, getArgument(0, 1));
	}

}
