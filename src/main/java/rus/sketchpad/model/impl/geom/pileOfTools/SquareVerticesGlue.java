/*
 * Places a point at one of the two free vertices of a square whose diagonal runs from vertex0 to
 * vertex1; atSide picks which of the two. validate puts the point at the diagonal's midpoint plus
 * half the diagonal turned a quarter turn. Dragging the point works the other way round:
 * transferMovement rebuilds the square from the moved vertex and the other free vertex, and
 * returns how far the asking parent must shift to stay on that square.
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
 * Vertex of the square built on the diagonal vertex0-vertex1,
 * on the side selected by atSide.
 * 
 * <pre>
 * [<i>num:IGenericGlue:</i>] attributes
 * vertex0
 * vertex1
 * atSide
 * </pre>
 * */
public class SquareVerticesGlue extends AbstractDependentGlue {
    public static final String TYPE_ID = "square-vertices-glue";

	private PointObject vertex0;
	private PointObject vertex1;
	
	private int atSide;
	
	
	/**
	 * contructor that uses defaults for other params
	 * @param vertex0
	 * @param vertex1
	 */
	public SquareVerticesGlue(PointObject vertex0,PointObject vertex1) {this(vertex0,vertex1,0);}
	
	public SquareVerticesGlue(PointObject vertex0,
			PointObject vertex1,
			int atSide
		) {
		super(TYPE_ID);
		
		// The assert acts only with assertions enabled; computeCoordinates treats any value other
		// than 0 as side 1.
		assert ((atSide == 0)||(atSide == 1)):"";

		this.vertex0 = vertex0;
		this.vertex1 = vertex1;
		this.atSide = atSide;
		
	    addParent(vertex0);
	    addParent(vertex1);
	}

	public SquareVerticesGlue(StorageReadNode in) throws StorageException {
		super(in,TYPE_ID);
		
		vertex0 = (PointObject)in.subNode(P_VERTEX0NAME).getObject();
		vertex1 = (PointObject)in.subNode(P_VERTEX1NAME).getObject();
		
	    atSide = in.subNode(P_ATSIDENAME).getInt();
	    
	    addParent(vertex0);
	    addParent(vertex1);
	}

	public Class<?> getParentType(int index) {
		assert ((index == 0)||(index == 1)):""; 
		return (0 == index)?vertex0.getClass():vertex1.getClass();
	}

	public void validate() {
		((PointObject)getControlledObject()).setVector(computeCoordinates(vertex0.getVector(),vertex1.getVector(),atSide));
	}

	private Vector2D computeCoordinates(Vector2D v0, Vector2D v1, int idx){
		// idx chooses on which side of v0-v1 the vertex lies
		Vector2D diff = v1.diff(v0);
		Vector2D middle = new Vector2D((v0.x()+v1.x())/2.0,(v0.y()+v1.y())/2.0);
		Vector2D perpendicular;

		// Example: v0=(0,0), v1=(2,0) gives diff (2,0) and middle (1,0); idx 0 turns diff to (0,2)
		// and yields (1,1), while any other idx yields (1,-1).
		if (0 == idx) perpendicular = new Vector2D(-diff.y,diff.x);	
		else  perpendicular = new Vector2D(diff.y,-diff.x);
				
		return middle.add(perpendicular.mul(0.5));
	}
	
	public boolean isDepends(ICanvasObject object) {
		return object.equals(vertex0)||object.equals(vertex1);
	}

	public boolean isParentsValid() {
		return vertex0.isValid()&&vertex1.isValid();
	}

	public Vector2D transferMovement(ICanvasObject parent, Vector2D d) {
		PointObject controlled = (PointObject)getControlledObject();
		Vector2D v0,v1;
		// v0 and v1 become the ends of the new other diagonal: the controlled vertex shifted by d,
		// paired with the opposite free vertex at its current place.
		if (0 == atSide){
			v0 = controlled.getVector().add(d);
			v1 = computeCoordinates(vertex0.getVector(),vertex1.getVector(),1);
		}else{
			v0 = computeCoordinates(vertex0.getVector(),vertex1.getVector(),0);
			v1 = controlled.getVector().add(d);
		}
		Vector2D v,un;
		
		// From that diagonal, side 1 gives the corner where vertex0 belongs and side 0 the corner
		// where vertex1 belongs.
		if (parent.equals(vertex0)){

			v = computeCoordinates(v0,v1,1);
			un = vertex0.getVector();
		}else{
			v = computeCoordinates(v0,v1,0);
			un = vertex1.getVector();
			
		}
		
		// Example: vertices (0,0) and (2,0), atSide 0, point at (1,1) moved by (0,1): the diagonal
		// (1,2)-(1,-1) puts vertex0 at (-0.5,0.5), so it is shifted by (-0.5,0.5); a zero d gives
		// a zero shift.
		return v.diff(un);
	}

	public boolean substitute(ICanvasObject previousParent,
			ICanvasObject newParent) {
		if (!replaceParent(previousParent, newParent)) return false; 
		
	    if (previousParent == vertex0) vertex0 = (PointObject)newParent;
		else if (previousParent == vertex1) vertex1 = (PointObject)newParent;
		
		hierarchyChanged(getControlledObject(),previousParent,newParent);
		
		return true;
	}

	private static final String P_VERTEX0NAME = "vertex0";
	private static final String P_VERTEX1NAME = "vertex1";
	private static final String P_ATSIDENAME = "atSide";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);

		out.subNode(P_VERTEX0NAME).put(vertex0);
		out.subNode(P_VERTEX1NAME).put(vertex1);
		out.subNode(P_ATSIDENAME).put(atSide);
	}
}
