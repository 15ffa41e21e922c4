/*
 * Attaches a component object to a point at a polar offset. The angle is a fraction of a full turn
 * and the distance a radius; `validate` turns both into the component's origin. Dragging the
 * component through `move` converts its new position back into angle and distance. The setters
 * invalidate the component so it is recomputed. The point is the single parent and is saved
 * together with the two numbers.
 */
package rus.sketchpad.model.impl.common;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.model.impl.decorative.components.AbstractComponentObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

public class PointComponentGlue
    extends AbstractDependentGlue
    implements IMovableGlue {

	private IPointObject point;
    /**
     * With the default distance of zero, a new component sits exactly on the point whatever the
     * angle.
     */
    private double angle = 0.5;
    private double distance = 0D;

    public PointComponentGlue(IPointObject c) {
    	super(CommonObjectFactory.POINT_COMPONENT_GLUE_TYPE_ID);
        addParent(c);
        point = c;
    }

	public PointComponentGlue(StorageReadNode lnode) throws StorageException {
		super(lnode, CommonObjectFactory.POINT_COMPONENT_GLUE_TYPE_ID);
        point = (IPointObject) lnode.subNode("point").getObject();
        addParent(point);
        angle = lnode.subNode("angle").getDouble(angle);
        distance = lnode.subNode("distance").getDouble(distance);
	}
	
    public IPointObject getPoint() {
        return point;
    }

    public void setPoint(IPointObject c) {
        // Delegates to substitute, so a rejected replacement leaves the point as it was; the
        // boolean result is dropped.
        substitute(point, c);
    }

    public Class getParentType(int index){
    	if (index == 0){	
    		return IPointObject.class;
    	}else{
    		throw new IllegalArgumentException("Index can be 0 but got "+index);
    	}
    }
    
    public void validate(){
        ((AbstractComponentObject) getControlledObject()).setOrigin(getLocation());
    }

    private Vector2D getLocation() {
    	Vector2D p = point.getVector();
		// Sine feeds x and cosine feeds y, so angle 0 points along +y; angle 0.25 and distance 2
		// on point (3,4) give (3+2*1, 4+2*0) = (5,4).
		Vector2D vec = new Vector2D(p.x + distance * Math.sin(2 * Math.PI * angle),
				 p.y + distance * Math.cos(2 * Math.PI * angle));
        return vec;
    }

	public boolean isParentsValid() {
		return point.isValid();
	}

	public boolean isDepends(ICanvasObject o) {
		return o == point || point.isDepends(o);
	}


	public Vector2D transferMovement(ICanvasObject obj, Vector2D delta) {
		return Vector2D.ZERO;
	}

	public Vector2D move(Vector2D delta) {
		AbstractComponentObject obj = (AbstractComponentObject) getControlledObject();
        Vector2D p = point.getVector();
		Vector2D loc = obj.getOrigin();
		Vector2D nloc = loc.translate(delta);
		// Turns the target offset into polar form, with phi divided by 2π giving the angle as a
		// fraction of a turn; each setter invalidates the component.
		setAngle(nloc.diff(p).phi()/2/Math.PI);
		setDistance(nloc.distance(p));
		return getLocation().diff(loc);
	}

	public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
		if (!replaceParent(oldParent, newParent)){
			return false;
		}
		// The point is read back from the parent list rather than taken from newParent, keeping
		// the field and the list in step.
		point = (IPointObject) getParentsInternal().get(0);
		getControlledObject().parentReplaced(oldParent,newParent);
		return true;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
        getControlledObject().invalidate();
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
        getControlledObject().invalidate();
	}

	@Override
	public void save(StorageWriteNode stn) throws StorageException {
		super.save(stn);		
	    stn.subNode("point").put(point);
	    stn.subNode("angle").put(angle);
	    stn.subNode("distance").put(distance);
	}
}
