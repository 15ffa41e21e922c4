/*
 * Places a point at vertex m of a regular N-gon whose side runs from vertex0 to vertex1, with
 * vertex 0 at vertex0 itself. validate finds the polygon's center from that side and rotates
 * vertex0 about it by 2πm/N. The center lies on the side of vertex0→vertex1 given by the normal
 * (-dy, dx). m and N are saved along with the two parents.
 */
package rus.sketchpad.model.impl.geom.pileOfTools;

import java.awt.geom.AffineTransform;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import glue.PointObject;
import rus.sketchpad.model.impl.geom.transformed.Vector2DTransformer;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * There; 0<=m<=N-1
 * <pre>
 * [<i>num:IGenericGlue:</i>] attributes
 * vertex0
 * vertex1
 * m: index
 * N: number of vertices in RegularPolygon
 * </pre>
 * */
public class RegularPolygonVerticesGlue extends AbstractDependentGlue {
    public static final String TYPE_ID = "regular-polygon-vertices-glue";

	private PointObject vertex0;
	private PointObject vertex1;
	private int sides;
	private int index;
	
	public RegularPolygonVerticesGlue(PointObject vertex0,PointObject vertex1,int m, int N) {
		super(TYPE_ID);
		
		this.vertex0 = vertex0;
		this.vertex1 = vertex1;
		this.index = m;
		this.sides = N;
		// The fields are assigned before this check, but the parents are added only when 0 <= m <=
		// N-1; otherwise construction fails.
		if ((m+1<=N)&&(m>=0)){
	    addParent(this.vertex0);
	    addParent(this.vertex1);
		}
		else throw new IllegalArgumentException("m shold be between 0 and N-1 in Regular Polygon");
	}

	public RegularPolygonVerticesGlue(StorageReadNode in) throws StorageException {
		super(in,TYPE_ID);
		
		vertex0 = (PointObject)in.subNode(P_VERTEX0NAME).getObject();
		vertex1 = (PointObject)in.subNode(P_VERTEX1NAME).getObject();
		index = in.subNode(P_RVCINDEX).getInt();
		sides = in.subNode(P_RVCSIDES).getInt();
		
	    addParent(vertex0);
	    addParent(vertex1);
	}

	public Class<?> getParentType(int index) {
		assert (index == 0)||(index == 1):"";
		return (1 == index)?vertex0.getClass():vertex1.getClass();
	}

	public void validate() {
		PointObject owner = (PointObject)getControlledObject();
		owner.setVector(calculateVertex(index));
	}

	/** Center of the regular N-gon having the side v0-v1. */
	private Vector2D calculateCenter(Vector2D v0, Vector2D v1, int N) {
		Vector2D middle = v0.add(v1).mul(0.5);
		Vector2D support = v1.diff(v0);
		// The distance from the midpoint to the center is the apothem, half the side over
		// tan(π/N). Example: v0=(0,0), v1=(2,0), N=4 gives middle (1,0), unit normal (0,1) and
		// apothem 1/tan(π/4) = 1, so the center is (1,1).
		return middle.add(new Vector2D(-support.y, support.x).norm().mul(support.abs() / 2.0 / Math.tan(2.0 * Math.PI / N / 2.0)));
	}

	private Vector2D calculateVertex(int index){
		// With the square above, m=1 gives angle π/2, and rotating (0,0) about (1,1) yields (2,0),
		// which is vertex1; m=0 returns vertex0 itself.
		double angle = 2.0 * Math.PI * index / sides;

		Vector2D center = calculateCenter(vertex0.getVector(), vertex1.getVector(), sides);
		
		AffineTransform transform = AffineTransform.getRotateInstance(angle, center.x, center.y);
		return new Vector2DTransformer().transform(vertex0.getVector(), transform);
	}

	public boolean isDepends(ICanvasObject object) {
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
		
	    // Matched by identity after replaceParent has updated the parent list; index and sides
	    // stay as they were.
	    if (previousParent == vertex0) vertex0 = (PointObject)newParent;
		else if (previousParent == vertex1) vertex1 = (PointObject)newParent;
		
		hierarchyChanged(getControlledObject(),previousParent,newParent);
		
		return true;
	}

	private static final String P_VERTEX0NAME = "vertex0";
	private static final String P_VERTEX1NAME = "vertex1";
	private static final String P_RVCINDEX = "m";
	private static final String P_RVCSIDES = "N";

	public void save(StorageWriteNode out) throws StorageException {
		super.save(out);

		out.subNode(P_VERTEX0NAME).put(vertex0);
		out.subNode(P_VERTEX1NAME).put(vertex1);
		
		out.subNode(P_RVCINDEX).put(index);
		out.subNode(P_RVCSIDES).put(sides);
	}
}
