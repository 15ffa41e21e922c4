/*
 * A callback that receives canvas objects one at a time during a hit search; each implementation
 * keeps its own result.
 */
package pick;

import rus.sketchpad.model.ICanvasObject;

public interface HitVisitor {

	void visit(ICanvasObject object);
	
}
