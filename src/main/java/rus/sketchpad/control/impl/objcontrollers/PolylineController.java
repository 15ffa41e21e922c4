/*
 * Builds a closed polyline point by point with a live preview. After each pick, a loose preview
 * point is created with a segment from the last picked point to it; the next pick either keeps
 * that preview point or replaces it with the picked one. The finish step repeats on each
 * completion until a BREAK_EVENT ends it, whether from the Enter key or from postArgumentEvent.
 * The collected arguments then form one tuple whose last element repeats the first.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

import filter.Filter;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsLineGlue;

public class PolylineController extends PreviewStep {
	
	private final Filter pointFilter = new Filter() {
		
		public boolean evaluate(ICanvasObject e) {
			// Any object passes before the first pick; after that, the current step preview and
			// the construction preview are always rejected.
			int depth = getArgumentsDepth();
			if (depth == 0)
				return true;
			else if (getCurrentStepPreview() == e)
				return false;
			else if (getConstructionPreview() == e)
				return false;
			// Once depth is the last list's index, objects in the last two lists are rejected, and
			// with three or more lists so is the first argument two lists back; e.g. with four
			// lists, lists 3 and 2 and argument (1, 0) are excluded.
			if (--depth > 1)
				return !getArguments(depth).contains(e) && !getArguments(depth - 1).contains(e) && getArgument(depth - 2, 0) != e;
			else if (depth > 0)
				return !getArguments(depth).contains(e) && !getArguments(depth - 1).contains(e);
			else
				return !getArguments(depth).contains(e);
		}
	};

	private final IInteractiveStep firstPointStep = 
		new SmartPointTool("smart-point", "controllers.polyline.firstPoint", "cursors.polyline.firstPoint");
	
	private final IInteractiveStep nextPointStep = 
		new SmartPointTool("smart-point", "controllers.polyline.nextPoint", "cursors.polyline.nextPoint", new StepPreview(), pointFilter);
	
	private final IInteractiveStep finishKeyStep;
	
	public PolylineController() {
		super("component-polyline", "undo.create.polyline");
		
		
		// The same point picker as nextPointStep, wrapped with the Enter keystroke; its
		// BREAK_EVENT is the only route to the final state.
		finishKeyStep = new BreakWrapperStep(new SmartPointTool("smart-point", "controllers.polyline.nextPoint", "cursors.polyline.nextPoint", new StepPreview(), pointFilter), KeyStroke.getKeyStroke("ENTER"), true);
		
		
		setSteps(firstPointStep, nextPointStep, finishKeyStep);
		addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, nextPointStep);
		addTransition(nextPointStep, AbstractStep.COMPLETED_EVENT, finishKeyStep);
		// The step loops onto itself, so any number of further points can be added.
		addTransition(finishKeyStep, AbstractStep.COMPLETED_EVENT, finishKeyStep);
		addFinalTransition(finishKeyStep, BreakWrapperStep.BREAK_EVENT);
		
		// Automatic argument selection is off, and selectArgument adds back only the points.
		setSelectArguments(false);
	}
	
	@Override
	protected void selectArgument(Object arg) {
		super.selectArgument(arg);
		if (isInteractiveMode() && arg instanceof IPointObject) {
			ICanvasObject cobj = (ICanvasObject)arg;
			getSheet().getSelection().add(cobj);
		}
	}

	@Override
	protected ICanvasObject buildPreview(ICanvasObject argument) {
		return attachNextSegment((ILineObject)argument);
	}

	protected ILineObject attachNextSegment(ILineObject line) {
		ISheet sheet = getActiveSheet();
		
		int depth = getArgumentsDepth();
		// If the previous step left a point, the previewed segment is finalized. When the picked
		// point is not the preview point, the segment's second end is rebound to it and the unused
		// preview point is removed; otherwise the preview becomes a visible vertex.
		if (line != null && hasArgument(depth - 1, 0)) {
			IPointObject point = (IPointObject)getCurrentStepPreview();
			IPointObject lastPoint = (IPointObject)getArgument(depth - 1, 0);
			if (point != lastPoint) {
				line.setParent(1, lastPoint);
				removeObject(point);
			}
			else
				point.setVisibility(Visibility.VISIBLE);
			
			pushArgument(line);
		}
		if (isFinished()) {
			// Finishing without a new point drops the dangling preview segment and returns no
			// preview.
			if (!hasArgument(depth - 1, 0)) {
				removeObject(line);
				setCurrentStepPreview(null);
				return null;
			}
		}
		
		
		// Prepares the next preview: a new point at the last point's position and a segment from
		// the last point to it.
		if (!isAtStart() && depth > 0 && hasArgument(depth - 1, 0)) {
			fixTargetFrame();
			
			IPointObject lastPoint = (IPointObject)getArgument(depth - 1, 0);
		
			IPointObject point = SheetObjects.createEmptyPoint(sheet);
			SheetObjects.glueToFreePosition(point, lastPoint.getVector());
			setCurrentStepPreview(point);
			
			line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
			line.setGlue(new TwoPointsLineGlue(lastPoint, point));
		}
		
		return line;
	}

	@Override
	protected void postArgumentEvent(boolean selected, ICanvasObject arg) {
		// Once more than two argument lists exist, an unselected argument ends the polyline.
		if (!selected && getArgumentsDepth() > 2)
			postEvent(BreakWrapperStep.BREAK_EVENT);
	}

	@Override
	protected Collection getTuples(List argList) {
		// close the polyline by repeating the first point at the end
		Object[] newList = argList.toArray(new Object[argList.size() + 1]);
		// E.g. arguments A, B, C become the single tuple A, B, C, A.
		newList[newList.length - 1] = newList[0];
				
		return Collections.singletonList(newList);
	}

	@Override
	protected String getTransactionName() {
		List<Object> list = new ArrayList<Object>();
		collectArguments(list);
		// The closing repeat is dropped so the first vertex is named only once; non-point
		// arguments are then removed, and each remaining point is formatted as a vertex.
		if (list.get(0) == list.get(list.size() - 1)) {
			list.remove(list.size() - 1);
		}
		StringBuilder buff = new StringBuilder();		
		Iterator vi = list.iterator();
		while (vi.hasNext()) {
			Object arg = vi.next();
			if (!(arg instanceof IPointObject))
				vi.remove();
			else
				buff.append(ResourceHelper.formatMessage("undo.create.polygon.vertex", arg));
		}
		return ResourceHelper.formatMessage(undoDescription, buff.toString());
	}
}
