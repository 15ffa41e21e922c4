/*
 * Places a point at the fourth vertex of a parallelogram whose other three vertices are the parent
 * points, taken in order around the shape. validate sets the controlled point to vertex0 + vertex2
 * - vertex1, so it sits opposite vertex1. transferMovement hands the delta unchanged to whichever
 * parent asks, and substitute updates the matching field before reporting the change to the
 * hierarchy.
 */
package rus.sketchpad.model.impl.geom.pileOfTools;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import glue.PointObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * <pre>
 * [<i>num:IGenericGlue:</i>] attributes
 * vertex0
 * vertex1
 * vertex2
 * </pre>
 * */
public class ParallelogramVerticesGlue extends AbstractDependentGlue {
    public static final String TYPE_ID = "parallelogram-vertices-glue";

	private PointObject vertex0;
	private PointObject vertex1;
	private PointObject vertex2;

	public ParallelogramVerticesGlue(PointObject vertex0,PointObject vertex1, PointObject vertex2) {
		super(TYPE_ID);
		
		this.vertex0 = vertex0;
		this.vertex1 = vertex1;
	    this.vertex2 = vertex2;	
	    
	    addParent(this.vertex0);
	    addParent(this.vertex1);
	    addParent(this.vertex2);
	}

	public ParallelogramVerticesGlue(StorageReadNode in) throws StorageException {
		super(in,TYPE_ID);
		
		vertex0 = (PointObject)in.subNode(P_VERTEX0NAME).getObject();
		vertex1 = (PointObject)in.subNode(P_VERTEX1NAME).getObject();
		vertex2 = (PointObject)in.subNode(P_VERTEX2NAME).getObject();
		
	    addParent(vertex0);
	    addParent(vertex1);
	    addParent(vertex2);
	}

	public Class<?> getParentType(int index) {
		assert (index == 0)||(index == 1)||(index == 2):"";
		// Every index, including an out-of-range one when assertions are off, gets vertex0's
		// class.
		return vertex0.getClass();
	}

	public void validate() {
		PointObject owner = (PointObject)getControlledObject();
		Vector2D v0 = vertex0.getVector();
		Vector2D v1 = vertex1.getVector();
		// Example: v0=(0,0), v1=(1,0), v2=(1,1) gives (0,0)+((1,1)-(1,0)) = (0,1), the corner that
		// completes the square.
		owner.setVector(v0.add(vertex2.getVector().diff(v1)));
	}

	public boolean isDepends(ICanvasObject object) {
		// Only the direct parents are checked, with equals, unlike the locus glues, which also ask
		// each parent about its own dependencies.
		return object.equals(vertex0)||object.equals(vertex1)||object.equals(vertex2);
	}

	public boolean isParentsValid() {
		return vertex0.isValid()&&vertex1.isValid()&&vertex2.isValid();
	}

	public Vector2D transferMovement(ICanvasObject parent, Vector2D d) {
		return d;
	}

	public boolean substitute(ICanvasObject previousParent,
			ICanvasObject newParent) {
		if (!replaceParent(previousParent, newParent)) return false; 
		
	    // replaceParent has already updated the parent list; this keeps the matching field in step
	    // with it.
	    if (previousParent == vertex0) vertex0 = (PointObject)newParent;
		else if (previousParent == vertex1) vertex1 = (PointObject)newParent;
		else if (previousParent == vertex2) vertex2 = (PointObject)newParent;
		
		hierarchyChanged(getControlledObject(),previousParent,newParent);
		
		return true;
	}

	private static final String P_VERTEX0NAME = "vertex0";
	private static final String P_VERTEX1NAME = "vertex1";
	private static final String P_VERTEX2NAME = "vertex2";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);
		
		out.subNode(P_VERTEX0NAME).put(vertex0);
		out.subNode(P_VERTEX1NAME).put(vertex1);
		out.subNode(P_VERTEX2NAME).put(vertex2);
	}
}
