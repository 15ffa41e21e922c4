/*
 * Places a point's label on a circle around the point, keeping the label's direction as an angle
 * and the circle's radius as a distance. The constructors and move derive the angle from a
 * position, and getLocation turns angle and distance back into coordinates. validate writes that
 * position and the point's label text into the controlled LabelObject, and the setters invalidate
 * the label so that this happens again.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.model.impl.decorative.labels.ILabelGlue;
import rus.sketchpad.model.impl.decorative.labels.LabelObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

public class PointLabelGlue extends AbstractDependentGlue implements ILabelGlue  {

    private IPointObject point;
    /**
     * Angle in full turns, not radians: 0.25 is a quarter turn. Constructors and move store
     * phi()/(2π), and getLocation multiplies back by 2π.
     */
    private double angle;
    private double distance;

    public static final double DISTANCE_MAX = 10;
    public static final double DISTANCE_MIN = 0.5;

    public PointLabelGlue(IPointObject p, double angle, double distance) {
        super(PointFactory.POINT_LABEL_GLUE_TYPE_ID);
        point = p;
        this.angle = angle;
        this.distance = distance;
        addParent(point);
    }

    public PointLabelGlue(IPointObject p, Vector2D location, double distance) {
        super(PointFactory.POINT_LABEL_GLUE_TYPE_ID);
        point = p;
        // Only the direction from the point toward location is kept; the radius comes from
        // distance, so the label sits at location only when the two agree.
        angle = location.diff(p.getVector()).phi() / (2 * Math.PI);
        this.distance = distance;
        addParent(point);
    }

    public PointLabelGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, PointFactory.POINT_LABEL_GLUE_TYPE_ID);
        point = (IPointObject) loadNode.subNode("point").getObject();
        angle = loadNode.subNode("angle").getDouble();
        distance = loadNode.subNode("distance").getDouble();
        addParent(point);
    }

    /**
     * Dragging only rotates the label: the angle points from the point toward the dragged
     * position, and distance stays fixed, so the label snaps back onto its circle. The return
     * value is the shift the label really makes. Example: point (0,0), distance 1, label at (1,0),
     * delta (0,1) gives angle 1/8; the label moves to about (0.707,0.707), so (-0.293,0.707) is
     * returned.
     */
    public Vector2D move(Vector2D delta) {
        LabelObject lo = (LabelObject) getControlledObject();
        Vector2D po = point.getVector();
        Vector2D oldLocation = lo.getOrigin();
        Vector2D newLocation = oldLocation.translate(delta);
        angle = newLocation.diff(po).phi() / (2 * Math.PI);
        ((LabelObject)getControlledObject()).invalidate();
        Vector2D newOldLocationDiff = getLocation().diff(oldLocation);
        return newOldLocationDiff;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
        ((LabelObject)getControlledObject()).invalidate();
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        // Clamps into [0.5, 10], so 20 becomes 10 and 0.1 becomes 0.5; the constructors store
        // distance without clamping.
        if (distance > DISTANCE_MAX) {
            this.distance = DISTANCE_MAX;
        } else if (distance < DISTANCE_MIN) {
            this.distance = DISTANCE_MIN;
        } else {
            this.distance = distance;
        }
        ((LabelObject)getControlledObject()).invalidate();
    }

    public Class getParentType(int pi) {
        if (pi == 0) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index can be 0 only");
    }

    public void validate() {
        LabelObject o = (LabelObject) getControlledObject();
        o.setOrigin(getLocation());
        o.setLabel(getParent().getLabel());
    }

    private Vector2D getLocation() {
        Vector2D vector = point.getVector();
        return new Vector2D(vector.x + distance * Math.cos(2 * Math.PI * angle),
                vector.y + distance * Math.sin(2 * Math.PI * angle));
    }

    public boolean isDepends(ICanvasObject o) {
        return o == point || point.isDepends(o);
    }

    public boolean isParentsValid() {
        return point.isValid();
    }

    public Vector2D transferMovement(ICanvasObject endPoint, Vector2D startDelta) {
        return Vector2D.ZERO;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }
        point = (IPointObject) newParent;
        ((LabelObject)getControlledObject()).parentReplaced(oldParent, newParent);        
        return true;
    }

    public ILabelable getParent() {
        return point; 
    }

    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("point").put(point);
        storeNode.subNode("distance").put(distance);
        storeNode.subNode("angle").put(angle);
    }

}
