/*
 * Places a label beside a parametric curve. The label's origin is the curve point at a stored
 * parameter, pushed along the unit normal by a distance to one side. `validate` recomputes that
 * origin and copies the curve's label text. `move` and the setters change parameter, side or
 * distance and invalidate the controlled label so it gets revalidated. `save` and the storage
 * constructor use the same four sub-node names.
 */
package rus.sketchpad.model.impl.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.model.impl.decorative.labels.ILabelGlue;
import rus.sketchpad.model.impl.decorative.labels.LabelObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

public class CurveLabelGlue
    extends AbstractDependentGlue
    implements ILabelGlue
{
	private static final Log LOG = LogFactory.getLog(CurveLabelGlue.class);

    protected IParametricCurveObject curve;
    protected double parameter;
    protected boolean side;
    protected double distance;

    /**
     * These bounds are enforced only by setDistance; both constructors store the given distance
     * unchanged.
     */
    public static final double DISTANCE_MAX = 5.0;
    public static final double DISTANCE_MIN = 0.2;
    
    public CurveLabelGlue(IParametricCurveObject c, double p, double dist, boolean s) {
    	super(CommonObjectFactory.CURVE_LABEL_GLUE_TYPE_ID);
        curve = c;
        parameter = p;
        side = s;
        distance = dist;
        // Registers the curve as parent index 0, matching getParentType.
        addParent(curve);
    }

	public CurveLabelGlue(StorageReadNode lnode) throws StorageException {
		super(lnode, CommonObjectFactory.CURVE_LABEL_GLUE_TYPE_ID);
        curve = (IParametricCurveObject) lnode.subNode("curve").getObject();
        parameter = lnode.subNode("parameter").getDouble();
        distance = lnode.subNode("distance").getDouble();
        side = lnode.subNode("side").getBoolean();
        addParent(curve);
	}
    
	public Vector2D move(Vector2D delta) {
		// Тут неплохо бы попробовать движение какое-нибудь осмысленное сделать
		Vector2D loc = getLocation();
		Vector2D nloc = loc.translate(delta);
		// The translated point is projected back onto the curve, so the label can only slide along
		// it while side and distance stay put; an invalid projected parameter leaves the old one
		// in place.
		setParameter(curve.toParametric(nloc));
        ((LabelObject) getControlledObject()).invalidate();
        // Returns the displacement actually achieved, which can differ from delta or be zero.
        return getLocation().diff(loc);
	}
    
    public double getParameter() {
        return parameter;
    }

    public void setParameter(double newParameter) {
    	// Invalid parameters are ignored silently, without invalidating the label.
    	if (curve.isParameterValid(newParameter)) {
	        parameter = newParameter;
	        ((LabelObject) getControlledObject()).invalidate();
    	}
    }

    public boolean isSide() {
        return side;
    }

    public void setSide(boolean newSide) {
        side = newSide;
        ((LabelObject) getControlledObject()).invalidate();
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double newDistance) {
    	// Clamps into [DISTANCE_MIN, DISTANCE_MAX]: 7.0 becomes 5.0, 0.1 becomes 0.2, and 1.3 is
    	// kept.
    	if (newDistance > DISTANCE_MAX) {
	        distance = DISTANCE_MAX;
    	}else if (newDistance < DISTANCE_MIN) {
	        distance = DISTANCE_MIN;
    	}else{
	        distance = newDistance;
    	}
        ((LabelObject) getControlledObject()).invalidate();
    }

    public Class getParentType(int index){
    	if (index == 0){	
    		return IParametricCurveObject.class;
    	}else{
    		throw new IllegalArgumentException("Index should be 0, but got "+index);
    	}
    }

    
    public void validate(){
        LabelObject obj = (LabelObject) getControlledObject();
        Vector2D loc = getLocation();
        // A null location means the curve gives no point at this parameter, so the label is marked
        // invalid instead of moved.
        if (loc == null){
        	obj.markInvalid();
        }else{
	        obj.setOrigin(loc);
	        obj.setLabel(getParent().getLabel());
        }
    }

    protected Vector2D getLocation(){
        Vector2D p = curve.toCoordinate(parameter);
        if (p == null){
        	return null;
        }
        // The normal is the tangent turned a quarter turn and normalised; when that yields null,
        // the x axis is used instead.
        Vector2D normal = curve.tangent(parameter).perpend().norm();
        if (normal == null){
        	normal = new Vector2D(1d,0d);
        }
        Vector2D vec = null;
        // When side is true the normal times distance is added, otherwise subtracted; point (1,1),
        // normal (0,1) and distance 2 give (1,3) or (1,-1).
        if (side) {
            vec = new Vector2D(p.x + normal.x * distance,
                   p.y + normal.y * distance);
        } else {
        	vec = new Vector2D(p.x - normal.x * distance,
        			p.y - normal.y * distance);
        }
        return vec;
    }

	public boolean isDepends(ICanvasObject o) {
		return (curve == o || curve.isDepends(o));
	}

	public boolean isParentsValid() {
		return curve.isValid();
	}
    
    public Vector2D transferMovement(ICanvasObject obj, Vector2D delta){
    	return Vector2D.ZERO;
    }

	public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
		// If the base class refuses the replacement, the curve field and the label stay unchanged.
		if (!replaceParent(oldParent, newParent)){
			return false;
		}
		curve = (IParametricCurveObject) newParent;
		((LabelObject)getControlledObject()).parentReplaced(oldParent, newParent);
		return true;
	}

	public ILabelable getParent() {
		return curve;
	}
	
	@Override
	public void save(StorageWriteNode stn) throws StorageException {
		super.save(stn);
	    stn.subNode("curve").put(curve);
	    stn.subNode("parameter").put(parameter);
	    stn.subNode("distance").put(distance);
	    stn.subNode("side").put(side);
	}
}
