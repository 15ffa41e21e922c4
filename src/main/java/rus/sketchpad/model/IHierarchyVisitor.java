package rus.sketchpad.model;

import rus.sketchpad.helpers.StopProcessingException;

/**
 * Walks the parents of canvas objects; an object's visitParents calls visit for each parent.
 */
public interface IHierarchyVisitor {
	/**
	 * May throw StopProcessingException, which visitParents callers must handle or pass on.
	 */
	public void visit(ICanvasObject object) throws StopProcessingException;
}
