/*
 * Keeps a circle centred on one point and passing through another. validate copies the center
 * point's position into the circle and sets the radius to the distance between the two points. The
 * two points are the glue's parents, with the center at index 0 and the radius point at index 1.
 * Only the radius point gets a SMART dependency on the circle, and setParent moves that link when
 * the radius point is replaced.
 */
package circle;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class TwoPointCircleGlue extends MovableCanvasObject<CircleObject>
        implements IObjectMovementMetadata
{
    //The center point of the circle
    protected IPointObject centerPoint;
    //Any other point through which the circumference passes
    protected IPointObject radiusPoint;

    public TwoPointCircleGlue(IPointObject centerPoint, IPointObject radiusPoint) {
        super(CircleFactory.TWO_POINTS_GLUE_TYPE_ID);
        this.centerPoint = centerPoint;
        this.radiusPoint = radiusPoint;
        // Parent order matters: index 0 must be the center and index 1 the radius point, as
        // setParent and getParentType read them by index.
        addParent(centerPoint);
        addParent(radiusPoint);
    }

    public TwoPointCircleGlue(StorageReadNode child) throws StorageException {
        super(child, CircleFactory.TWO_POINTS_GLUE_TYPE_ID);
        centerPoint = (IPointObject) child.getChild("center-point").getObject();
        radiusPoint = (IPointObject) child.getChild("radius-point").getObject();
        addParent(centerPoint);
        addParent(radiusPoint);
    }


    public void attach(CircleObject owner) {
        super.attach(owner);
        DependencyTracker tracker = owner.getDependencyTracker();
        // Only the radius point lies on the circle, so the center gets no SMART link.
        radiusPoint.getDependencyTracker().addDependency(DependencyType.SMART, tracker);
    }

    public void detach() {
        CircleObject owner = getOwner();
        DependencyTracker tracker = owner.getDependencyTracker();
        radiusPoint.getDependencyTracker().removeDependency(DependencyType.SMART, tracker);
        super.detach();
    }

    public Class getParentType(int index) {
        // Indices 0 and 1 are both points; an index of 2 or above is rejected.
        if (index < 2) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 2 but got " + index);
    }

    public void validate(InvalidationFlags flags) {
        CircleObject parent = getOwner();
        Vector2D center = centerPoint.getVector();
        Vector2D radius = radiusPoint.getVector();
        Vector2D rad = radius.diff(center);
        // The center is set before the radius is checked. For example, center (1, 1) and radius
        // point (4, 5) give rad (3, 4) and r = 5. Coincident points give r = 0, which marks the
        // circle invalid instead.
        parent.setCenter(center);

        double r = rad.abs();
        if (r > 0)
            parent.setRadius(r);
        else
            parent.markInvalid();
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        // Returns true if the object is one of the two points, or if either point strictly depends
        // on it.
        return centerPoint == object || radiusPoint == object
                || centerPoint.doesStrictlyDependOn(object)
                || radiusPoint.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(centerPoint);
        visitor.visit(radiusPoint);
    }

    public boolean isParentsValid() {
        return centerPoint.isValid() && radiusPoint.isValid();
    }

    public Vector2D transferMovement(int index, Vector2D movement) {
        // Movement is passed to either parent unchanged.
        return movement;
    }

    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        ICanvasObject oldParent = getParentList().get(index);
        super.replaceParent(index, newParent);
        // Both fields are re-read from the parent list, so they stay in step whichever index was
        // replaced.
        centerPoint = (IPointObject) getParentList().get(0);
        radiusPoint = (IPointObject) getParentList().get(1);

        // Only the radius point carries the SMART link, so the link moves only when index 1 gets a
        // different object; replacing a parent with itself leaves it alone.
        if (index==1 && oldParent!=newParent) {
            CircleObject owner = getOwner();
            DependencyTracker tracker = owner.getDependencyTracker();
            DependencyTracker prevTrk = oldParent.getDependencyTracker();
            DependencyTracker nextTrk = newParent.getDependencyTracker();
            prevTrk.removeDependency(DependencyType.SMART, tracker);
            nextTrk.addDependency(DependencyType.SMART, tracker);
        }

        CircleObject owner = getOwner();
        // The circle is told of the swap after the fields and links have been updated.
        owner.parentReplaced(oldParent, newParent);
    }

    public void save(StorageWriteNode me) throws StorageException {
        super.save(me);
        me.createChild("center-point").put(centerPoint);
        me.createChild("radius-point").put(radiusPoint);
    }

    public IAnalytics analytics() {
        return new FunctionCall(2) {
            public Object compute() {
                // Argument 0 overrides the center and argument 1 the radius point. The radius is
                // measured from whichever center was chosen.
                Vector2D center = isArgumentSet(0)
                        ? ((Vector2D) get(0))
                        : centerPoint.getVector();
                double radius = isArgumentSet(1)
                        ? ((Vector2D) get(1)).distance(center)
                        : radiusPoint.getVector().distance(center);
                CircleObject owner = TwoPointCircleGlue.this.getOwner();
                return new CircularArc(owner, center, radius);
            }
        };
    }
}
