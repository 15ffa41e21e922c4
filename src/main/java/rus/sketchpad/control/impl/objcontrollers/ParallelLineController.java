/*
 * Constructs a line parallel to a picked line through a picked point. It reuses the line and point
 * steps of LineAndPointController with its own prompts and cursors, and supplies ParallelLineGlue
 * to tie the new line to both picks.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.impl.geom.lines.ParallelLineGlue;

public class ParallelLineController extends LineAndPointController {

	public ParallelLineController() {
		super("parallel-line", "undo.create.parallel-line", false);
		
		lineStep.setTitleId("controllers.parallelline.Line");
		lineStep.setCursorId("cursors.parallel-line.step1");

		pointStep.setTitleId("controllers.parallelline.Point");
		pointStep.setCursorId("cursors.parallel-line.step2");
		
		// The line is picked first, then the point, and the point pick ends the construction.
		setSteps(lineStep, pointStep);
		addTransition(lineStep, AbstractStep.COMPLETED_EVENT, pointStep);		
		addFinalTransition(pointStep, AbstractStep.COMPLETED_EVENT);				
	}

	@Override
	protected IGlue createGlue(ILineObject line, IPointObject point) {
		return new ParallelLineGlue(line, point);
	}
	
}
