/*
 * Gates traversal of the hierarchy: visit asks the subclass's shouldVisit about an object, and
 * only on true has that object pass this visitor on to its parents.
 */
package app.canvas.factory;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;

public abstract class AbstractHierarchyVisitor implements IHierarchyVisitor {

	public final void visit(ICanvasObject object) throws StopProcessingException{
		if (shouldVisit(object)){
			object.visitParents(this);
		}
	}

	protected abstract boolean shouldVisit(ICanvasObject object) throws StopProcessingException;


}
