/*
 * Builds an arc on an existing circle between two points. The user picks the circle, then the
 * start point, then the end point, in that fixed order. PreviewStep calls buildPreview, which
 * passes to buildArc. On the end-point step, buildArc creates a temporary end point and the arc.
 * Once the sequence finishes, it swaps that temporary point for the point actually chosen.
 * getTuples accepts the three inputs in any order by moving the circle to the front.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import circle.ThreePointArcGlue;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IState;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

public class ArcCircle2PointsController extends PreviewStep {
	//Control Steps
	private final FilteredTool circleStep = new FilteredTool("select-circle", "controllers.arc-circle-2points.circle", "cursors.arc-circle-2points.step1", ICircleObject.class);
	/**
	 * Both point steps get the same excludeFilter. Only the end-point step carries a StepPreview,
	 * so the live arc appears only while the end point is being chosen.
	 */
	private final SmartPointTool startPointStep = new SmartPointTool("arc-start", "controllers.arc-circle-2points.firstPoint", "cursors.arc-circle-2points.step2", excludeFilter);
	private final SmartPointTool endPointStep = new SmartPointTool("arc-end", "controllers.arc-circle-2points.secondPoint", "cursors.arc-circle-2points.step3", new StepPreview(), excludeFilter);

	/**
	 * Создает обработчик построения дуги по окружности и двум точкам
	 *
	 */
	public ArcCircle2PointsController() {
		super("arc-circle-2points", "undo.create.arc", true);

		setSteps(circleStep, startPointStep, endPointStep);

		addTransition(circleStep, AbstractStep.COMPLETED_EVENT, startPointStep);
		addTransition(startPointStep, AbstractStep.COMPLETED_EVENT, endPointStep);

		addFinalTransition(endPointStep, AbstractStep.COMPLETED_EVENT);
	}

	/**
	 * On the start-point step, only the target frame is fixed and the incoming preview is returned
	 * unchanged.
	 */
	protected IArcObject buildArc(IArcObject preview) {
		ISheet sheet = getSheet();
		IState state = getCurrentState();
		if (state == startPointStep) {
			fixTargetFrame();
		} else if (state == endPointStep) {
			ICircleObject circle = (ICircleObject) getArgument(0, 0);
			IPointObject startPoint = (IPointObject) getArgument(1, 0);
			// The temporary end point is glued onto the start point's position, so the preview arc
			// starts with coincident start and end points.
			IPointObject ep = SheetObjects.createEmptyPoint(sheet);
			SheetObjects.glueToFreePosition(ep, startPoint.getVector());
			setCurrentStepPreview(ep);

			IArcObject ao = SheetObjects.createArc(sheet);
			ao.setGlue(new ThreePointArcGlue(circle, startPoint, ep));

			return ao;
		}

		IArcObject ao = preview;
		// After completion, the user may have picked a point other than the preview one. In that
		// case parent slot 2, the glue input where ep was passed, is rebound to the chosen point,
		// and the temporary point is removed so it does not stay on the sheet.
		if (isFinished()) {
			IPointObject epPreview = (IPointObject) getCurrentStepPreview();
			IPointObject ep = (IPointObject) getArgument(2, 0);
			if (epPreview != ep) {
				ao.setParent(2, ep);
				removeObject(epPreview);
			}
		}
		return ao;
	}

	@Override
	protected Collection getTuples(List args) {
		// Accepts exactly one circle and two points, with the circle in any position. For example,
		// [point A, circle C, point B] becomes [C, A, B], and the points keep their relative
		// order. Any other count or mix yields an empty list.
		if (args.size() != 3)
			return Collections.EMPTY_LIST;
		ICanvasObject cobj1 = (ICanvasObject) args.get(0);
		ICanvasObject cobj2 = (ICanvasObject) args.get(1);
		ICanvasObject cobj3 = (ICanvasObject) args.get(2);

		if (cobj1 instanceof ICircleObject && cobj2 instanceof IPointObject && cobj3 instanceof IPointObject) {
			return Collections.singletonList(new Object[]{cobj1, cobj2, cobj3});
		} else if (cobj2 instanceof ICircleObject && cobj1 instanceof IPointObject && cobj3 instanceof IPointObject) {
			return Collections.singletonList(new Object[]{cobj2, cobj1, cobj3});
		} else if (cobj3 instanceof ICircleObject && cobj1 instanceof IPointObject && cobj2 instanceof IPointObject) {
			return Collections.singletonList(new Object[]{cobj3, cobj1, cobj2});
		}

		return Collections.EMPTY_LIST;
	}

	@Override
	protected ICanvasObject buildPreview(ICanvasObject preview) {
		return buildArc((IArcObject) preview);
	}
}
