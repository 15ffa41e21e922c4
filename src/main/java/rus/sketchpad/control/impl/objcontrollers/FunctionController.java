/*
 * Lets the user drag a rectangle and places a new function object in it, opening the object's edit
 * dialog right away. The constructor sets up a single rectangle-selection step whose completion
 * finishes the controller. The afterStateChanged method then builds the object from the
 * construction defaults and adds it to the target frame. It also pushes the object as an argument,
 * which the undo description later reads back.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.IFSMStep;
import rus.sketchpad.control.impl.sandbox.steps.SelectRectangleStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.functions.FunctionObject;
import rus.sketchpad.model.impl.decorative.components.functions.FunctionObjectFactory;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;

public class FunctionController extends BaseFSMController
{
	/**
	 * The only step: once the user completes the rectangle, the controller reaches its final
	 * state.
	 */
	private final IFSMStep selectRectangleStep = new SelectRectangleStep("select-rect", "controllers.function", "cursors.function");

	public FunctionController()
	{
		super("component-scalar-function", "undo.add.description.single");
		setupSteps(selectRectangleStep);
		addFinalTransition(selectRectangleStep, AbstractFSMStep.COMPLETED);
	}

	protected void afterStateChanged(Object nextState)
	{
		if (isFinished())
		{
			// Argument (0,0) is the dragged rectangle in screen pixels, and it is enlarged in
			// place to at least 30 by 30, so a 12x50 drag becomes 30x50. Only the size changes, so
			// the corner converted into r is the one the user dragged from.
			Rectangle rswing = (Rectangle) getArgument(0, 0);
			if (rswing.getWidth()<30)
			{
				rswing.setSize(30, (int) rswing.getHeight());
			}
			if (rswing.getHeight()<30)
			{
				rswing.setSize((int) rswing.getWidth(), 30);
			}
			Rectangle2D r = getTargetFrame().getSpace().toLogical(rswing);
			ISheet sheet = getActiveSheet();
			IViewCanvas canvas = getViewCanvas();
			FunctionObjectFactory factory = (FunctionObjectFactory) getFactory("component-scalar-function");
			String newUid = factory.createNextObjectUid(sheet);
			ConstructionDefaults cd = getApplication().getConstructionDefaults();
			ComponentStyle style = cd.createExpressionStyle();
			CommonModelRestriction modelRestriction = cd.createMR(ConstructionDefaults.ModelRestrictionFor.EXPRESSION_MODEL_RESTRICTION);
			// The style bounds take the clamped pixel size, while the object's position uses the
			// logical corner of r.
			style.setBounds(new Dimension((int) rswing.getWidth(), (int) rswing.getHeight()));
			FunctionObject fo = new FunctionObject(factory, sheet.getScriptingContext(), "x", newUid, new Vector2D(r.getX(), r.getY()), style, modelRestriction);
			fo.setGlue(new EmptyComponentGlue());
			addObject(fo, getTargetFrame());
			// Pushed after the rectangle, so it is read back as argument (0,1) when the undo
			// description is formatted.
			pushArgument(fo);
			canvas.ensureVisible(fo);
			// If the edit dialog returns false, reset() is called instead of leaving the
			// construction in its finished state.
			if (!fo.getController().showEditDialog(sheet, canvas, getTransaction()))
				reset();
		}
	}

	protected String getConstructionDescription()
	{
		// Argument (0,1) is the function object pushed when the construction finished.
		return SketchpadResources.formatUndo(undoMessageId, Collections.singletonList(getArgument(0, 1)));
	}
}
