/*
 * Glue that makes its owning LineObject the tangent to a parametric curve at a given point. The
 * point's position becomes the line's origin, and the direction is the curve's tangent at the
 * parameter that toParametric assigns to that point. While attached, the point's dependency
 * tracker holds a SMART dependency on the owner's tracker. attach and detach add and remove it,
 * and setParent moves it when the point parent is swapped. Only the point receives movement from
 * the line: transferMovement passes movement to parent 1, and spread puts it in the single spread
 * slot.
 */
package rus.sketchpad.model.impl.geom.lines;

import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class TangentGlue extends MovableCanvasObject {
    /**
     * Parent 0; setParent re-reads it from the parent list.
     */
    private IParametricCurveObject curve;
    /**
     * Parent 1, and the only parent that carries the SMART dependency and receives movement.
     */
    private IPointObject point;

    public TangentGlue(IParametricCurveObject curve, IPointObject point) {
        super(LineType2.TANGENT_GLUE_TYPE_ID);
        this.curve = curve;
        this.point = point;
        addParent(curve);
        addParent(point);
    }

    public TangentGlue(StorageReadNode node) throws StorageException {
        super(node, LineType2.TANGENT_GLUE_TYPE_ID);
        curve = (IParametricCurveObject) node.getChild("curve").getObject();
        point = (IPointObject) node.getChild("point").getObject();
        addParent(curve);
        addParent(point);
    }

    /**
     * The superclass attach runs before the dependency is registered against the owner's tracker.
     */
    public void attach(LineObject owner) {
        super.attach(owner);
        final DependencyTracker line_tracker = owner.getDependencyTracker();
        point.getDependencyTracker().addDependency(DependencyType.SMART, line_tracker);
    }

    public void detach() {
        // The owner's tracker is looked up before super.detach() runs, and the dependency removed
        // matches the one attach added.
        final DependencyTracker line_tracker = ((LineObject) getOwner()).getDependencyTracker();
        point.getDependencyTracker().removeDependency(DependencyType.SMART, line_tracker);
        super.detach();
    }

    public Class getParentType(int index) {
        if (index == 0) {
            return IParametricCurveObject.class;
        }
        if (index == 1) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index may be 0 or 1 but got " + index);
    }

    public void validate(InvalidationFlags flags) {
        LineObject owner = (LineObject) getOwner();
        final Vector2D origin = point.getVector();
        // The curve is asked which parameter corresponds to the point, and the tangent is taken
        // there. The origin stays at the point itself rather than a point on the curve.
        final double t = curve.toParametric(origin);
        final Vector2D tangent = curve.tangent(t);
        // A null tangent, or one of near-zero length, leaves the owner with no direction, so it is
        // marked invalid.
        if (tangent != null && !GeometryHelper.isNearZero(tangent.abs2())) {
            owner.setOrigin(origin);
            owner.setTangent(tangent);
        } else {
            owner.markInvalid();
        }
    }

    /**
     * True for either direct parent or for anything the curve or the point depends on.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return object == curve || object == point || curve.doesStrictlyDependOn(object) || point.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor v) {
        v.visit(curve);
        v.visit(point);
    }

    public boolean isParentsValid() {
        return curve.isValid() && point.isValid();
    }

    public Vector2D transferMovement(int parentIndex, Vector2D movement) {
        // Movement of the point (index 1) passes through unchanged; the curve receives none.
        if (parentIndex == 1) {
            return movement;
        }
        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject object) throws SubstituteException {
        final ICanvasObject old = getParents().get(index);
        super.replaceParent(index, object);
        // Both fields are re-read from the parent list whichever index changed.
        curve = (IParametricCurveObject) getParents().get(0);
        point = (IPointObject) getParents().get(1);
        // The SMART dependency moves from the old point's tracker to the new one only when the
        // point slot really changed. Replacing the curve or passing the same point leaves the
        // dependency alone.
        if (index == 1 && old != object) {
            final DependencyTracker line_tracker = ((LineObject) getOwner()).getDependencyTracker();
            final DependencyTracker old_tracker = old.getDependencyTracker();
            final DependencyTracker new_tracker = object.getDependencyTracker();
            old_tracker.removeDependency(DependencyType.SMART, line_tracker);
            new_tracker.addDependency(DependencyType.SMART, line_tracker);
        }
        ((LineObject) getOwner()).parentReplaced(old, object);
    }

    public IParametricCurveObject getCurve() {
        return curve;
    }

    public void setCurve(IParametricCurveObject curve) throws SubstituteException {
        // Goes through setParent so the field, the dependency bookkeeping and the owner
        // notification stay consistent.
        setParent(0, curve);
    }

    public IPointObject getPoint() {
        return point;
    }

    public void setPoint(IPointObject point) throws SubstituteException {
        setParent(1, point);
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("curve").put(curve);
        node.createChild("point").put(point);
    }

    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                Vector2D origin;
                // Argument 1 overrides the origin point. When argument 0 is set, the tangent is
                // taken from the substitute curve.
                if (isArgumentSet(1)) {
                    // A substitute origin also changes the parameter looked up on the curve below.
                    origin = (Vector2D) get(1);
                } else {
                    origin = point.getVector();
                }
                Vector2D tangent;
                if (isArgumentSet(0)) {
                    ParametricCurve c = (ParametricCurve) get(0);
                    double t = c.toParametric(origin);
                    tangent = c.tangent(t);
                } else {
                    double t = curve.toParametric(origin);
                    tangent = curve.tangent(t);
                }
                // Unlike validate, this step does not check the tangent for null or near-zero
                // length.
                return new LineCurve((ILineObject) TangentGlue.this.getOwner(), origin, tangent);
            }
        };
    }

    /**
     * The point is the only parent reported for spreading movement.
     */
    public List getMovementParents(ICanvasObject child) {
        return Collections.singletonList(point);
    }

    public Vector2D spread(ICanvasObject child, Vector2D movement, Vector2D[] spreadVectors) {
        // Slot 0 belongs to the point, the sole entry of getMovementParents. It gets the full
        // movement, and none is returned for the line itself.
        spreadVectors[0] = movement;
        return Vector2D.ZERO;
    }

}
