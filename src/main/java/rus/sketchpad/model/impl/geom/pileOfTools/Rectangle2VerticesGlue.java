/*
 * Places a point at a corner of an axis-aligned rectangle given by two opposite corners, taking
 * its x from vertex0 and its y from vertex1. transferMovement hands the delta unchanged to either
 * parent, and substitute keeps the fields in step with the parent list before reporting the change
 * to the hierarchy.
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
 * </pre>
 * */
public class Rectangle2VerticesGlue extends AbstractDependentGlue {
    public static final String TYPE_ID = "rectangle-2-vertices-glue";

	private PointObject vertex0;
	private PointObject vertex1;

	public Rectangle2VerticesGlue(PointObject vertex0,PointObject vertex1) {
		super(TYPE_ID);
		
		this.vertex0 = vertex0;
		this.vertex1 = vertex1;
	    
	    addParent(this.vertex0);
	    addParent(this.vertex1);
	}

	public Rectangle2VerticesGlue(StorageReadNode in) throws StorageException {
		super(in,TYPE_ID);
		
		vertex0 = (PointObject)in.subNode(P_VERTEX0NAME).getObject();
		vertex1 = (PointObject)in.subNode(P_VERTEX1NAME).getObject();
		
	    addParent(vertex0);
	    addParent(vertex1);
	}

	public Class<?> getParentType(int index) {
		assert (index == 0)||(index == 1)||(index == 2):"";
		// Any index gets vertex0's class.
		return vertex0.getClass();
	}

	public void validate() {
		PointObject owner = (PointObject)getControlledObject();
		Vector2D v0 = vertex0.getVector();
		Vector2D v1 = vertex1.getVector();
		
		// Example: v0=(2,5) and v1=(7,9) give (2,9); the other free corner, (7,5), is not produced
		// by this glue.
		owner.setVector(new Vector2D(v0.x, v1.y));
	}

	public boolean isDepends(ICanvasObject object) {
		// Only the direct parents are checked, with equals; a dependency on a vertex's own parents
		// is not reported.
		return object.equals(vertex0)||object.equals(vertex1);
	}

	public boolean isParentsValid() {
		return vertex0.isValid()&&vertex1.isValid();
	}

	public Vector2D transferMovement(ICanvasObject parent, Vector2D d) {
		return d;
	}

	public boolean substitute(ICanvasObject previousParent,
			ICanvasObject newParent) {
		if (!replaceParent(previousParent, newParent)) return false; 
		
	    // Fields are matched by identity against the old parent, after replaceParent has updated
	    // the parent list.
	    if (previousParent == vertex0) vertex0 = (PointObject)newParent;
		else if (previousParent == vertex1) vertex1 = (PointObject)newParent;
		
		hierarchyChanged(getControlledObject(),previousParent,newParent);
		
		return true;
	}

	private static final String P_VERTEX0NAME = "vertex0";
	private static final String P_VERTEX1NAME = "vertex1";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);
		
		out.subNode(P_VERTEX0NAME).put(vertex0);
		out.subNode(P_VERTEX1NAME).put(vertex1);
	}
}
