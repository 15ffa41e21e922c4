/*
 * Constructs a square from two picked corners. Entering the second step creates a preview point as
 * the second corner and derives the other two corners from hidden rotation and translation
 * transforms. It then joins the four corners with segments and pushes everything into the first
 * step's argument list. On finish, if an existing point was picked instead of the preview, every
 * pushed object is rebound to that point and the preview is removed.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.transform.TransformedObjectGlue;
import app.transform3.FixedRotationGlue;
import app.transform3.TransformationComponent;
import app.transform3.TranslationTwoPointsGlue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsSegmentGlue;

public class SquareBySideController extends AbstractFsmController {

	private final SmartPointTool firstPointStep = new SmartPointTool("first-point", "controllers.squarebyside.firstPoint", "cursors.squarebyside.step1");
	
	/**
	 * The provider reads the preview field each time it is asked, so the step sees the point
	 * created in enterState.
	 */
	private final SmartPointTool secondPointStep = new SmartPointTool("second-point", "controllers.squarebyside.secondPoint", 
			"cursors.squarebyside.step2", 
			new IPreviewProvider() {
				
				public ICanvasObject getPreview() {
					return preview;
				}
			}, notInArguments);
	
	private transient IPointObject preview;
	
	public SquareBySideController() {
		super("squarebyside", "undo.create.squarebyside");
		
		setSteps(firstPointStep, secondPointStep);
		addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
		addFinalTransition(secondPointStep, AbstractStep.COMPLETED_EVENT);
	}
	

	@Override
	protected void enterState(Object state) {
		ISheet sheet = getActiveSheet();
		
		if (state == secondPointStep) {
			preview = SheetObjects.createEmptyPoint(sheet);
			// On the sheet before the corners glued to it (as ParallelogramController does).
			addObject(preview);
			IPointObject point1 = (IPointObject)getArgument(0, 0);
			IPointObject point2 = preview;
			
			TransformationComponent rotation = SheetObjects.createTransformation(sheet);
			// A quarter turn about point1; point3 is point2 under this turn, so the side
			// point1–point3 is as long as point1–point2 and perpendicular to it.
			rotation.setGlue(new FixedRotationGlue(Math.PI/2, point1));
			rotation.setVisibility(Visibility.SUPERHIDDEN);
			// Pushed with the corners so the finish loop can rebind its parents too.
			pushArgument(rotation);
			
			IPointObject point3 = SheetObjects.createEmptyPoint(sheet);
			point3.setGlue(new TransformedObjectGlue(point2, rotation));
			pushArgument(point3);
			
			TransformationComponent translation = SheetObjects.createTransformation(sheet);
			// Shifts by the vector from point1 to point2, so point4 = point3 + (point2 − point1);
			// e.g. with point1 at (0,0), point2 at (2,0) and point3 at (0,2), point4 is (2,2).
			translation.setGlue(new TranslationTwoPointsGlue(point1, point2));
			translation.setVisibility(Visibility.SUPERHIDDEN);
			pushArgument(translation);
			
			IPointObject point4 = SheetObjects.createEmptyPoint(sheet);
			point4.setGlue(new TransformedObjectGlue(point3, translation));
			pushArgument(point4);
			
			// The walk around the square is point1, point2, point4, point3 (point3 is next to
			// point1, point4 next to point2), and each consecutive pair becomes one edge.
			List<IPointObject> points = new ArrayList<IPointObject>();
			points.add(point1);
			points.add(point2);
			points.add(point4);
			points.add(point3);
			
			IPointObject prev = null;
			int topZ = ModelHelpers.getMinZOrder(points) - 1;			
			for (IPointObject point : points) {
				if (prev != null) {
					ILineObject line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
					line.setGlue(new TwoPointsSegmentGlue(point, prev));
					pushArgument(line);
				}
				prev = point;
			}				
			
			// Closes the walk with the edge from point1 to point3, the last point in the list.
			ILineObject line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
			line.setGlue(new TwoPointsSegmentGlue(points.get(0), prev));
			pushArgument(line);
		}
		if (isFinished()) {
			IPointObject parentPoint = (IPointObject)getArgument(1, 0);
			// there is no reattach in case if new point is a new parent
			if (parentPoint != preview) {
				// Everything built in enterState sits in the first step's list, so this loop moves
				// all of it from the preview to the picked point.
				for (Object obj : getArguments(0)) {
					if (obj instanceof ICanvasObject) {
						ICanvasObject canvasObj = (ICanvasObject)obj;
						replaceParent(canvasObj, preview, parentPoint);
					}
				}
				// The preview is removed only after no pushed object still depends on it.
				removeObject(preview);
			}
		}
	}
	
	@Override
	protected String getTransactionName() {
		List<Object> values = new ArrayList<Object>();
		collectArguments(values);
		Iterator<Object> vi = values.iterator();
		while (vi.hasNext()) {
			if (!(vi.next() instanceof IPointObject))
				vi.remove();
		}		
		// Only the first four points are used, in collection order, after the non-point arguments
		// have been removed.
		return ResourceHelper.formatMessage(undoDescription, values.get(0), values.get(1), values.get(2), values.get(3));
	}

}
