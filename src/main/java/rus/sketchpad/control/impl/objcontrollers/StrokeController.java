/*
 * Adds or extends a decorative stroke mark on a picked segment or non-circle arc in a single step.
 * If a stroke already has the curve as a parent, its strokes count is advanced through the
 * transaction. Otherwise a new stroke is created and registered through a CreateObjectsAction.
 * Either way, the stroke is pushed as an argument.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;

import java.util.List;

import filter.Filter;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.stroke.DecorativeStroke;
import rus.sketchpad.model.impl.decorative.stroke.StrokeComponent;
import rus.sketchpad.model.impl.decorative.stroke.StrokeGlue;
import rus.sketchpad.model.impl.decorative.stroke.StrokeVariant;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.storage.ConstructionDefaults;

public class StrokeController extends AbstractFsmController {

	private final FilteredTool strokeStep = new FilteredTool("step", "controllers.stroke.Object", "cursors.stroke", new Filter() {
		
		public boolean evaluate(ICanvasObject e) {
			return (e instanceof ILineObject && ((ILineObject)e).getLineVariant() == LineVariant.SEGMENT) 
					|| (e instanceof IArcObject && !(e instanceof ICircleObject));
		}
	});
	
	public StrokeController() {
		super("component-stroke", "undo.create.stroke", true);
		// The current selection is kept, and the picked curve is not selected.
		setClearSelection(false);
		setSelectArguments(false);
		setSteps(strokeStep);
		
		addFinalTransition(strokeStep, AbstractStep.COMPLETED_EVENT);
	}
	
	@Override
	protected void enterState(Object state) {		
		if (isFinished()) {
			IParametricCurveObject line = (IParametricCurveObject)getArgument(0, 0);
			DecorativeStroke stroke = findStroke(line);
			if (null == stroke) {
				stroke = createStroke(line, getTransaction());			
			}
			else {
				// The change is recorded through the transaction, as on the creation path, rather
				// than set directly on the stroke.
				int count = stroke.nextStrokesCount();
				ModelHelpers.setProperty(getTransaction(), stroke, "strokesCount", count);
			}
			pushArgument(stroke);
		}
	}

	@Override
	protected String getTransactionName() {
		return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
	}

	private DecorativeStroke findStroke(IParametricCurveObject curve) {
		// Scans every descendant of the root frame and returns the first stroke whose parents
		// include the curve, or null when none does.
		for (ICanvasObject obj : (List<ICanvasObject>) ModelHelpers.descendants(getActiveSheet().getRootFrame())) {
			if (obj instanceof DecorativeStroke && obj.getParents().contains(curve))
				return (DecorativeStroke)obj;
		}
		return null;
	}
	
	private DecorativeStroke createStroke(IParametricCurveObject curve, Transaction2 unit) {
		StrokeComponent factory = (StrokeComponent) getFactory();
		
		String uid = factory.createNextObjectUid(getActiveSheet());		
		ConstructionDefaults defaults = getApplication().getConstructionDefaults();
		
		// Built with the straight variant; the template then applies the default style.
		DecorativeStroke stroke = new DecorativeStroke(factory, uid, null, null, StrokeVariant.STRAIGHT, 0);
        defaults.getStrokeTemplate().setup(stroke);
		// Glued at parameter 0.5 of the curve.
		stroke.setGlue(new StrokeGlue(curve, 0.5));
		// The stroke is not added to the sheet here; the action, owned by the curve's owner,
		// creates it as part of the transaction.
		unit.addAction(new CreateObjectsAction(curve.getOwner(), stroke));
		return stroke;
	}

}
