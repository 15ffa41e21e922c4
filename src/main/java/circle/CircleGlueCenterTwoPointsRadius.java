/*
 * Glues a circle to three point parents: one point gives the center, and the distance between the
 * other two gives the radius. Parents are registered first, second, center, so those are indices
 * 0, 1 and 2 in getParentType, setParent, transferMovement and the analytic argument slots.
 * validate pushes the live values into the owning CircleObject. analytics rebuilds the same circle
 * as a CircularArc, letting substituted arguments replace parent positions. Movement is routed
 * only to the center through transferMovement, getMovementParents and spread.
 */
package circle;

import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class CircleGlueCenterTwoPointsRadius extends MovableCanvasObject {
    private IPointObject firstPoint;
    private IPointObject secondPoint;
    private IPointObject centerPoint;

    public CircleGlueCenterTwoPointsRadius(IPointObject firstPoint, IPointObject secondPoint, IPointObject centerPoint) {
        super("circle-glue:center-two-points-radius");
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        this.centerPoint = centerPoint;
        // Registration order fixes the parent indices, and the storage constructor registers in
        // the same order, so a loaded object indexes its parents identically.
        registerParent(firstPoint);
        registerParent(secondPoint);
        registerParent(this.centerPoint);
    }

    public CircleGlueCenterTwoPointsRadius(StorageReadNode in) throws StorageException {
        super(in, "circle-glue:center-two-points-radius");
        firstPoint = (IPointObject) in.getChild("first-point").getObject();
        secondPoint = (IPointObject) in.getChild("second-point").getObject();
        centerPoint = (IPointObject) in.getChild("center-point").getObject();
        registerParent(firstPoint);
        registerParent(secondPoint);
        registerParent(centerPoint);
    }

    public Class getParentType(int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
                return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be <= 2 but got " + i);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        // The owner must be a CircleObject, or this cast throws ClassCastException.
        CircleObject circleObject = (CircleObject) getOwner();
        Vector2D v1 = centerPoint.getVector();
        Vector2D v2 = firstPoint.getVector();
        Vector2D v3 = secondPoint.getVector();

        double l = v2.distance(v3);

        // Coincident radius points give length 0, which marks the circle invalid without setting a
        // center or radius. For example, first (1,1) and second (4,5) give radius 5 around the
        // center point.
        if (l == 0) {
            circleObject.markInvalid();
        } else {
            circleObject.setCenter(v1);
            circleObject.setRadius(l);
        }
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        // A direct parent counts, and so does anything that any of the three parents depends on,
        // found by asking each parent in turn.
        return centerPoint == object || firstPoint == object || secondPoint == object
                || centerPoint.doesStrictlyDependOn(object)
                || firstPoint.doesStrictlyDependOn(object)
                || secondPoint.doesStrictlyDependOn(object);
    }

    /**
     * Visits the center first, which differs from the parent index order of 0 = first, 1 = second,
     * 2 = center.
     */
    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(centerPoint);
        visitor.visit(firstPoint);
        visitor.visit(secondPoint);
    }

    public boolean isParentsValid() {
        return centerPoint.isValid() && firstPoint.isValid() && secondPoint.isValid();
    }

    /**
     * Only parent 2 passes its shift on; parent 2 here is the center point, not a radius
     * point.
     */
    public Vector2D transferMovement(int parentId, Vector2D shift) {
        if (parentId == 2) {
            return shift;
        }

        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject value) throws SubstituteException {
        // The old parent is read before replacement so the owner can be told what was swapped out.
        // All three fields are then re-read because a cached reference could still point at the
        // replaced object.
        ICanvasObject oldParent = parentList().get(index);
        super.replaceParentAt(index, value);
        firstPoint = (IPointObject) parentList().get(0);
        secondPoint = (IPointObject) parentList().get(1);
        centerPoint = (IPointObject) parentList().get(2);
        ((CircleObject) getOwner()).parentReplaced(oldParent, value);
    }

    public void save(StorageWriteNode out) throws StorageException {
        // These child names must match the ones the StorageReadNode constructor reads.
        super.save(out);
        out.createChild("first-point").put(firstPoint);
        out.createChild("second-point").put(secondPoint);
        out.createChild("center-point").put(centerPoint);
    }

    @Override
    public IAnalytics analytics() {
        // Argument slots 0, 1 and 2 mirror the parent indices. An unset slot falls back to that
        // parent's current vector, so a caller may substitute any subset of the three.
        return new FunctionCall(3) {
            public ArcCurve compute() {
                Vector2D p1;
                if (isArgumentSet(0))
                    p1 = (Vector2D) get(0);
                else
                    p1 = firstPoint.getVector();
                Vector2D p2;
                if (isArgumentSet(1))
                    p2 = (Vector2D) get(1);
                else
                    p2 = secondPoint.getVector();
                Vector2D c;
                if (isArgumentSet(2))
                    c = (Vector2D) get(2);
                else
                    c = centerPoint.getVector();
                double radius = p1.distance(p2);
                return new CircularArc((IArcObject) CircleGlueCenterTwoPointsRadius.this.getOwner(), c, radius);
            }
        };
    }

    @Override
    public List getMovementParents(ICanvasObject object) {
        // Whatever object is dragged, the center point is the only parent reported as movable.
        return Collections.singletonList(centerPoint);
    }

    @Override
    public Vector2D spread(ICanvasObject object, Vector2D position, Vector2D[] tempParentPositions) {
        // Stores the requested position in slot 0, matching the one-element list from
        // getMovementParents, and returns Vector2D.ZERO.
        tempParentPositions[0] = position;
        return Vector2D.ZERO;
    }
}
