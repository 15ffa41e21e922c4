/*
 * Glues a circle to a center point and a line object whose length becomes the radius. Parent 0 is
 * the center and parent 1 the line; getParentType, setParent, transferMovement and the analytic
 * argument slots all share this order. validate writes center and radius into the owning
 * CircleObject. analytics rebuilds the same circle as a CircularArc, with substituted arguments
 * able to replace either parent. Drags are routed to the center only.
 */
package circle;

import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TangentCurve;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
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

public class CircleGluePointRadius extends MovableCanvasObject {
    private IPointObject centerPoint;
    private ILineObject segment;

    public CircleGluePointRadius(IPointObject centerPoint, ILineObject segment) {
        super("circle-glue:point-radius");
        this.centerPoint = centerPoint;
        this.segment = segment;
        registerParent(this.centerPoint);
        registerParent(this.segment);
    }

    public CircleGluePointRadius(StorageReadNode in) throws StorageException {
        super(in, "circle-glue:point-radius");
        centerPoint = (IPointObject) in.getChild("center-point").getObject();
        // The line is stored under the child name "otrezok". save writes the same name, so the two
        // must change together.
        segment = (ILineObject) in.getChild("otrezok").getObject();
        registerParent(centerPoint);
        registerParent(segment);
    }

    public Class getParentType(int i) {
        if (i == 0)
            return IPointObject.class;
        else if (i == 1)
            return ILineObject.class;

        throw new IllegalArgumentException("Index should be < 2 but got " + i);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        CircleObject circleObject = (CircleObject) getOwner();
        Vector2D c = centerPoint.getVector();
        // The radius is the length between the line's points at parameters 0 and 1. For example,
        // (1,1) and (4,5) differ by (3,4), so the length is 5. A length of 0 marks the circle
        // invalid without setting a center or radius.
        double l = segment.toCoordinate(0).diff(segment.toCoordinate(1)).abs();
        if (l == 0) {
            circleObject.markInvalid();
        } else {
            circleObject.setCenter(c);
            circleObject.setRadius(l);
        }
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        // Identity with either parent counts, and so does a dependency of either parent on the
        // object.
        return centerPoint == object || segment == object
                || centerPoint.doesStrictlyDependOn(object)
                || segment.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(centerPoint);
        visitor.visit(segment);
    }

    public boolean isParentsValid() {
        return centerPoint.isValid() && segment.isValid();
    }

    public Vector2D transferMovement(int parentId, Vector2D shift) {
        // Only the center at index 0 passes a shift on; a shift arriving for the line becomes
        // zero.
        if (parentId == 0) {
            return shift;
        }

        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject value) throws SubstituteException {
        // The old parent is read first for the owner notification. Both cached fields are then
        // refreshed from the updated parent list.
        ICanvasObject oldParent = parentList().get(index);
        super.replaceParentAt(index, value);
        centerPoint = (IPointObject) parentList().get(0);
        segment = (ILineObject) parentList().get(1);
        ((CircleObject) getOwner()).parentReplaced(oldParent, value);
    }

    public void save(StorageWriteNode out) throws StorageException {
        super.save(out);
        out.createChild("center-point").put(centerPoint);
        out.createChild("otrezok").put(segment);
    }


    @Override
    public IAnalytics analytics() {
        return new FunctionCall(2) {
            public ArcCurve compute() {
                Vector2D center;
                if (isArgumentSet(0))
                    center = (Vector2D) get(0);
                else
                    center = centerPoint.getVector();
                // An unset slot 1 falls back to the live line object, which is assignable to
                // TangentCurve. A substituted value must be a TangentCurve, or the cast fails. The
                // radius is the distance from its origin to its point at parameter 1.
                TangentCurve segment2;
                if (isArgumentSet(1))
                    segment2 = (TangentCurve) get(1);
                else
                    segment2 = segment;
                double radius = segment2.getOrigin().distance(segment2.vector(1));
                return new CircularArc((IArcObject) CircleGluePointRadius.this.getOwner(), center, radius);
            }
        };
    }

    @Override
    public List getMovementParents(ICanvasObject object) {
        return Collections.singletonList(centerPoint);
    }

    @Override
    public Vector2D spread(ICanvasObject object, Vector2D position, Vector2D[] tempParentPositions) {
        // Slot 0 receives the requested position, matching the single center in
        // getMovementParents, and Vector2D.ZERO is returned.
        tempParentPositions[0] = position;
        return Vector2D.ZERO;
    }
}
