/*
 * Pins an owning PointObject to a parametric curve at a stored parameter value, so the point
 * follows the curve and slides along it when dragged. The curve is held both as parent 0 in the
 * inherited parent list and in the curve field; setParent and substitute re-read the field from
 * that list and move the owner's SMART dependency from the old parent's tracker to the new one.
 * validate places the owner at curve.toCoordinate(parameter), move turns a drag into a new
 * parameter, and analytics exposes the same position as a function of curve and parameter.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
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

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/points/CurveGlue.xml")
public class CurveGlue extends MovableCanvasObject<PointObject> implements ParametricCurveGlue<PointObject>, IMovableGlue<PointObject> {


    public CurveGlue(final IParametricCurveObject curve, final double parameter) {
        // Every instance built here carries the "point-glue:curve" type tag; subclasses use the
        // protected constructor to pass their own.
        this("point-glue:curve", curve, parameter);
    }

    protected CurveGlue(final String type, final IParametricCurveObject curve, final double parameter) {
        super(type);
        // The curve becomes parent 0, the only index getParentType and setParent accept.
        addParent(curve);
        this.parameter = parameter;
        this.curve = curve;
    }

    public CurveGlue(final StorageReadNode node) throws StorageException {
        this("point-glue:curve", node);
    }

    protected CurveGlue(final String type, final StorageReadNode node) throws StorageException {
        super(node, type);

        curve = (IParametricCurveObject) node.getChild("curve").getObject();
        addParent(curve);
        // At this point parameter still holds its field initializer value 0, so a node without a
        // stored parameter yields 0.
        parameter = node.getChild("parameter").getDoubleOrDefault(parameter);
    }

    @Override
    public void attach(final PointObject owner) {
        super.attach(owner);
        final DependencyTracker ownerTracker = owner.getDependencyTracker();
        final DependencyTracker curveTracker = curve.getDependencyTracker();
        // The owner depends on the curve's tracker; detach removes exactly this SMART dependency.
        ownerTracker.addDependency(DependencyType.SMART, curveTracker);
    }

    @Override
    public void detach() {
        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker curveTracker = curve.getDependencyTracker();
        // The dependency is removed before super.detach() runs, using the same owner that attach
        // registered it for.
        ownerTracker.removeDependency(DependencyType.SMART, curveTracker);
        super.detach();
    }

    @Override
    public IParametricCurveObject getCurve() {
        return curve;
    }

    public void setCurve(final IParametricCurveObject curve) {
        // Going through setParent keeps the curve field, the parent list and the owner's
        // dependency in step.
        setParent(0, curve);
    }

    @Override
    public Class getParentType(final int index) {
        if (index == 0) {
            return IParametricCurveObject.class;
        }
        throw new IllegalArgumentException("Index can only be 0 but got " + index);
    }

    @Override
    public void validate(final InvalidationFlags flags) {
        final PointObject owner = getOwner();
        // When the stored parameter is outside the curve's valid domain, the owner is marked
        // invalid instead of being moved.
        if (curve.isParameterValid(parameter)) {
            owner.setVector(curve.toCoordinate(parameter));
        } else {
            owner.markInvalid();
        }
    }

    @Override
    public IAnalytics analytics() {
       // Argument 0 replaces the curve and argument 1 the parameter; each unset argument falls
       // back to this glue's own curve or stored parameter.
       return new FunctionCall(2) {
            @Override
            public Vector2D compute() {
                final ParametricCurve curveObject;
                if (isArgumentSet(0)) {
                    curveObject = (ParametricCurve) get(0);
                } else {
                    if (!curve.isValid()) {
                        // The validity check applies only to this glue's own curve; a curve
                        // supplied as argument 0 is used unchecked.
                        throw StopProcessingException.SHARED_INSTANCE;
                    }
                    curveObject = curve;
                }

                final double parameterValue;
                if (isArgumentSet(1)) {
                    // Argument 1 is unboxed from a Double, so any other type fails with
                    // ClassCastException.
                    parameterValue = (Double) get(1);
                } else {
                    parameterValue = parameter;
                }
                return curveObject.vector(parameterValue);
            }
        };
    }

    @Override
    public boolean isParentsValid() {
        return curve.isValid();
    }

    @Override
    public boolean doesStrictlyDependsOn(final ICanvasObject parent) {
        // True for the curve itself or for anything the curve strictly depends on.
        return parent == curve || curve.doesStrictlyDependOn(parent);
    }

    @Override
    public void visitParents(final IHierarchyVisitor visitor) {
        visitor.visit(curve);
    }

    @Override
    public Vector2D transferMovement(final int index, final Vector2D movement) {
        // Parent movement is never passed on; the point's position comes only from the curve and
        // the parameter.
        return Vector2D.ZERO;
    }

    @Override
    public Vector2D move(final Vector2D movement) {
        // Projects the dragged target onto the curve. Example: owner at (0,0) with movement (3,4)
        // gives target (3,4); toParametric picks a parameter for it and toCoordinate maps it back,
        // and the returned offset is that curve point minus (0,0), which differs from (3,4) when
        // the target lies off the curve.
        final Vector2D currentPosition = ((IPointObject) getOwner()).getVector();

        final double startParameter = parameter;
        final Vector2D targetPosition = currentPosition.translate(movement);
        double endParameter = curve.toParametric(targetPosition);
        Vector2D endPosition = curve.toCoordinate(endParameter);

        // A null coordinate means the curve is undefined at the projected parameter.
        if (endPosition == null) {
            // bisect between the current and the target parameter for the last one at which the curve is still defined

            double leftParameter = startParameter;
            double rightParameter = endParameter;
            while (true) {
                // Keeps the left bound on the defined side and the right bound on the undefined
                // side. Example: start 0 and end 1 give midpoint 0.5, which replaces the left
                // bound if defined there and the right bound otherwise.
                endParameter = (leftParameter + rightParameter) / 2;
                // A midpoint equal to either bound means the two doubles are adjacent and the
                // bracket cannot shrink further.
                if (endParameter == leftParameter || endParameter == rightParameter) {
                    break;
                }
                if (curve.toCoordinate(endParameter) == null) {
                    rightParameter = endParameter;
                } else {
                    leftParameter = endParameter;
                }

                // Stops once the bracket is narrower than 1e-10 in parameter units, for example
                // after about 34 halvings of a bracket of width 1, or once it can no longer be halved.
                if (Math.abs(rightParameter - leftParameter) < 1e-10) {
                    break;
                }
            }

            // The left bound is the last parameter found defined, or the start parameter if no
            // midpoint was; its position is recomputed because the loop does not keep it.
            endParameter = leftParameter;
            endPosition = curve.toCoordinate(endParameter);
        }

        // Still null when even the left bound is undefined; then the parameter is left alone and
        // zero movement is returned.
        if (endPosition != null) {
            // setParameter also calls invalidate(), unlike a direct field write.
            setParameter(endParameter);
            return endPosition.diff(currentPosition);
        }
        return Vector2D.ZERO;
    }

    @Override
    public boolean substitute(final ICanvasObject oldParent, final ICanvasObject newParent) throws SubstituteException {
        // When substituteParent reports false, neither the field nor the dependencies are touched.
        if (!substituteParent(oldParent, newParent)) {
            return false;
        }
        // The field is re-read from the parent list so it matches whatever substituteParent
        // stored.
        curve = (IParametricCurveObject) getParents().get(0);

        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker oldTracker = oldParent.getDependencyTracker();
        final DependencyTracker newTracker = newParent.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, oldTracker);
        ownerTracker.addDependency(DependencyType.SMART, newTracker);
        getOwner().parentReplaced(oldParent, newParent);
        return true;
    }

    @Override
    public void setParent(final int index, final ICanvasObject parent) throws SubstituteException {
        // The previous parent is captured first because its tracker is needed to remove the old
        // dependency after the replacement.
        final ICanvasObject previous = getParents().get(index);
        super.replaceParent(index, parent);

        curve = (IParametricCurveObject) getParents().get(0);

        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker oldTracker = previous.getDependencyTracker();
        final DependencyTracker newTracker = parent.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, oldTracker);
        ownerTracker.addDependency(DependencyType.SMART, newTracker);
        getOwner().parentReplaced(previous, parent);
    }

    public double getParameter() {
        return parameter;
    }

    public void setParameter(final double parameter) {
        this.parameter = parameter;
        invalidate();
    }

    @Override
    public void save(final StorageWriteNode node) throws StorageException {
        super.save(node);
        // Writes the same "curve" and "parameter" keys the storage constructor reads.
        node.createChild("curve").put(curve);
        node.createChild("parameter").setDouble(parameter);
    }

    @Override
    public Vector2D spread(final ICanvasObject parent, final Vector2D movement, final Vector2D[] buffer) {
        // the first movement is remembered, later ones are returned relative to it
        final Vector2D distance = buffer[0];
        // Example: a first call with (2,0) stores it and returns zero; a later call with (5,1)
        // returns (3,1).
        if (distance == null) {
            buffer[0] = movement;
            return Vector2D.ZERO;
        }
        return movement.diff(distance);
    }

    /**
     * Mirrors parent 0 of the parent list; setParent and substitute refresh it.
     */
    private IParametricCurveObject curve;
    /**
     * Position along the curve; its initial 0 is also the fallback when loading from storage.
     */
    private double parameter = 0;
}
