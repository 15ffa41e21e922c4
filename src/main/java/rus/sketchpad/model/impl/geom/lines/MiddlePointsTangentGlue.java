/*
 * Glue that makes its owning LineObject the perpendicular bisector of two points. Parent 0 is the
 * first point and parent 1 the second, and the two fields mirror that parent list. validate writes
 * the midpoint and a perpendicular direction into the owner, or marks the owner invalid when the
 * points coincide. analytics builds the same line as a LineCurve, and either point's position can
 * be replaced by a substitute argument.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.helpers.GeometryHelper;
import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

/**
 * Glue object for the line through the middle of two points, perpendicular to the segment between them
 */
public class MiddlePointsTangentGlue extends MovableCanvasObject {
    /**
     * Mirror parents 0 and 1; setParent re-reads both from the parent list after any replacement.
     */
    private IPointObject firstPoint;
    private IPointObject secondPoint;

    public MiddlePointsTangentGlue(IPointObject firstPoint, IPointObject secondPoint) {
        super(LineType2.MIDDLE_TWO_POINTS_PERPENDICULAR_GLUE_TYPE_ID);
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        // The order of addParent calls fixes the parent indices used by getParentType, setParent
        // and analytics.
        addParent(firstPoint);
        addParent(secondPoint);
    }

    public MiddlePointsTangentGlue(StorageReadNode node) throws StorageException {
        super(node, LineType2.MIDDLE_TWO_POINTS_PERPENDICULAR_GLUE_TYPE_ID);
        // The child names match those written by save.
        firstPoint = (IPointObject) node.getChild("first-point").getObject();
        secondPoint = (IPointObject) node.getChild("second-point").getObject();
        addParent(firstPoint);
        addParent(secondPoint);
    }

    public Class getParentType(int index) {
        if (index != 0 && index != 1) {
            throw new IllegalArgumentException("Index may be 0,1 but got " + index);
        }
        return IPointObject.class;
    }

    public void validate(InvalidationFlags flags) {
        LineObject line = (LineObject) getOwner();
        final Vector2D p1 = firstPoint.getVector();
        final Vector2D p2 = secondPoint.getVector();
        // The origin is the midpoint, and the direction is p2 − p1 turned a quarter turn. For
        // p1=(0,0) and p2=(4,2), origin is (2,1) and tangent is (0−2, 4−0) = (−2,4), whose dot
        // product with (4,2) is 0.
        final Vector2D origin = new Vector2D((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
        final Vector2D tangent = new Vector2D((p1.y - p2.y), (p2.x - p1.x));
        // Equal points give a zero-length direction, so the owner is marked invalid instead of
        // receiving a degenerate line.
        if (GeometryHelper.isNearZero(tangent.abs2())) {
            line.markInvalid();
        } else {
            line.setOrigin(origin);
            line.setTangent(tangent);
        }
    }

    /**
     * True for a direct parent or for anything either point depends on.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return object == firstPoint || object == secondPoint ||
                firstPoint.doesStrictlyDependOn(object) || secondPoint.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor v) {
        v.visit(firstPoint);
        v.visit(secondPoint);
    }

    public boolean isParentsValid() {
        return firstPoint.isValid() && secondPoint.isValid();
    }

    /**
     * No movement is handed to either point.
     */
    public Vector2D transferMovement(int parentIndex, Vector2D movement) {
        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject object) throws SubstituteException {
        // The old parent is captured before replacement so the owner can be told which object was
        // swapped out.
        final ICanvasObject old = getParents().get(index);
        super.replaceParent(index, object);
        firstPoint = (IPointObject) getParents().get(0);
        secondPoint = (IPointObject) getParents().get(1);
        ((LineObject) getOwner()).parentReplaced(old, object);
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("first-point").put(firstPoint);
        node.createChild("second-point").put(secondPoint);
    }

    public IAnalytics analytics() {
        // Argument i, when set, replaces the position of point i; otherwise the point's current
        // vector is used. The formula is the same as in validate, but no near-zero check is made
        // here.
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                Vector2D p1, p2;
                if (isArgumentSet(0)) {
                    p1 = (Vector2D) get(0);
                } else {
                    p1 = firstPoint.getVector();
                }
                if (isArgumentSet(1)) {
                    p2 = (Vector2D) get(1);
                } else {
                    p2 = secondPoint.getVector();
                }
                final Vector2D origin = new Vector2D((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
                final Vector2D tangent = new Vector2D((p1.y - p2.y), (p2.x - p1.x));
                return new LineCurve((ILineObject) MiddlePointsTangentGlue.this.getOwner(), origin, tangent);
            }
        };
    }

}
