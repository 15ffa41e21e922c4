/*
 * Glues an arc to an existing circle and two points. The arc takes the circle's center and radius,
 * and its start and end angles are the directions of the two points seen from that center. Parent
 * indices are 0 for the circle, 1 for the first point and 2 for the second; getParentType,
 * substitute and setParent all rely on this order. validate copies the values into the owning
 * ArcObject. analytics builds a CircularArc in which slots 0 and 1 can replace the end points and
 * slot 2 can replace the circle with any parametric curve.
 */
package circle;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.CircularArc;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class ThreePointArcGlue extends MovableCanvasObject {
    private ICircleObject circle;
    private IPointObject firstPoint, secondPoint;

    public ThreePointArcGlue(ICircleObject circle, IPointObject firstPoint, IPointObject secondPoint) {
        super("arc-glue:circle-two-points");
        this.circle = circle;
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        // Registration order defines indices 0 to 2, and the storage constructor registers in the
        // same order.
        registerParent(this.circle);
        registerParent(firstPoint);
        registerParent(secondPoint);
    }

    public ThreePointArcGlue(StorageReadNode in) throws StorageException {
        super(in, "arc-glue:circle-two-points");
        circle = (ICircleObject) in.getChild("circle").getObject();
        firstPoint = (IPointObject) in.getChild("first-point").getObject();
        secondPoint = (IPointObject) in.getChild("second-point").getObject();
        registerParent(circle);
        registerParent(firstPoint);
        registerParent(secondPoint);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        ArcObject arcObject = (ArcObject) getOwner();
        Vector2D p1 = firstPoint.getVector();
        Vector2D p2 = secondPoint.getVector();
        Vector2D c = circle.getCenter();
        // The center is set before the null test. If the circle has no center, the arc is left
        // with a null center while its radius and angles keep their previous values.
        arcObject.setCenter(c);
        if (c == null)
            return;
        arcObject.setRadius(circle.getRadius());

        // The angles come only from each point's direction relative to the center. A point need
        // not lie on the circle: only its polar angle is used, never its distance.
        double a0 = p1.diff(c).phi();
        double a1 = p2.diff(c).phi();

        arcObject.setAngleStart(a0);
        arcObject.setAngleEnd(a1);
    }

    public IAnalytics analytics() {
        return new FunctionCall(3) {
            public ArcCurve compute() {
                Vector2D p0;
                if (isArgumentSet(0))
                    p0 = (Vector2D) get(0);
                else
                    p0 = firstPoint.getVector();

                Vector2D p1;
                if (isArgumentSet(1))
                    p1 = (Vector2D) get(1);
                else
                    p1 = secondPoint.getVector();

                Vector2D c;
                double radius;

                if (isArgumentSet(2)) {
                    // The center is found from three points sampled on the substituted curve
                    ParametricCurve segment2 = (ParametricCurve) get(2);
                    // Three samples at parameters 0, 1/3 and 2/3 feed lineIntersection. If it
                    // returns null, compute returns null and no arc is built. The radius is
                    // measured from the sample at parameter 0.
                    Vector2D p2 = segment2.vector(0);
                    Vector2D p3 = segment2.vector(1.0 / 3.0);
                    Vector2D p4 = segment2.vector(2.0 / 3.0);
                    c = GeometryHelper.lineIntersection(p2, p3, p4);
                    if (c == null)
                        return null;
                    radius = p2.distance(c);
                } else {
                    c = circle.getCenter();
                    radius = circle.getRadius();
                }

                double a0 = p0.diff(c).phi();
                double a1 = p1.diff(c).phi();

                double angleStart = a0;
                // The sweep is a1 - a0 passed through normalizeAngle, and the arc starts at the
                // first point's angle.
                double angleSweep = GeometryHelper.normalizeAngle(a1 - a0);

                return new CircularArc(c, radius, angleStart, angleSweep);
            }
        };
    }

    public Class getParentType(int i) {
        if (i == 0)
            return ICircleObject.class;
        else if (i < 3)
            return IPointObject.class;
        throw new IllegalArgumentException("Index can be <3, but got " + i);
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return circle == object || firstPoint == object || secondPoint == object
                || circle.doesStrictlyDependOn(object)
                || firstPoint.doesStrictlyDependOn(object)
                || secondPoint.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(circle);
        visitor.visit(firstPoint);
        visitor.visit(secondPoint);
    }

    public boolean isParentsValid() {
        return circle.isValid() && firstPoint.isValid() && secondPoint.isValid();
    }

    public Vector2D transferMovement(int parentId, Vector2D shift) {
        // Every parent, the circle included, passes its shift on unchanged, whereas both circle
        // glues pass on only the center's.
        return shift;
    }

    public boolean substitute(ICanvasObject a, ICanvasObject b) throws SubstituteException {
        // When substituteParent reports false, the fields are left as they were and false is
        // returned.
        if (!substituteParent(a, b))
            return false;

        // The fields are re-read in index order. A replacement of the wrong type raises
        // ClassCastException, which is rethrown as a SubstituteException carrying the owner and
        // both objects.
        try {
            circle = (ICircleObject) parentList().get(0);
            firstPoint = (IPointObject) parentList().get(1);
            secondPoint = (IPointObject) parentList().get(2);
        } catch (ClassCastException e) {
            throw new SubstituteException(getOwner(), a, b, e);
        }

        return true;
    }

    public void setParent(int index, ICanvasObject value) throws SubstituteException {
        // The old parent is captured before replaceParentAt so the owning ArcObject can be told
        // both the removed and the new parent.
        ICanvasObject oldParent = parentList().get(index);
        super.replaceParentAt(index, value);
        circle = (ICircleObject) parentList().get(0);
        firstPoint = (IPointObject) parentList().get(1);
        secondPoint = (IPointObject) parentList().get(2);
        ((ArcObject) getOwner()).parentReplaced(oldParent, value);
    }

    public void save(StorageWriteNode out) throws StorageException {
        super.save(out);
        // These child names match the ones the storage constructor reads.
        out.createChild("circle").put(circle);
        out.createChild("first-point").put(firstPoint);
        out.createChild("second-point").put(secondPoint);
    }

}
