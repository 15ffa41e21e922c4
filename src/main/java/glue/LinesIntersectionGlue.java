/*
 * Places an owning PointObject where two lines cross, each line taken as its point at parameter 0
 * plus its tangent direction. Solving P1 + u1*d1 = P2 + u2*d2 with cross products gives both line
 * parameters; the result is rejected when the tangents are nearly parallel or when either
 * parameter falls outside its line's valid range. validate, the static intersection and analytics
 * repeat the same formula, differing in whether they mark the owner invalid or return null. The
 * lines are parents 0 and 1, mirrored in fields, and the owner holds a SMART dependency on each
 * line's tracker.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TangentCurve;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class LinesIntersectionGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject> {

    public LinesIntersectionGlue(final ILineObject firstLine, final ILineObject secondLine) {
        super("point-glue:lines-intersection");
        addParent(firstLine);
        addParent(secondLine);

        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }

    public LinesIntersectionGlue(final StorageReadNode node) throws StorageException {
        super(node, "point-glue:lines-intersection");
        firstLine = (ILineObject) node.getChild("first-line").getObject();
        secondLine = (ILineObject) node.getChild("second-line").getObject();
        addParent(firstLine);
        addParent(secondLine);
    }

    @Override
    public void attach(final PointObject owner) {
        super.attach(owner);
        final DependencyTracker ownerTracker = owner.getDependencyTracker();
        final DependencyTracker line1Tracker = firstLine.getDependencyTracker();
        final DependencyTracker line2Tracker = secondLine.getDependencyTracker();
        // One SMART dependency per line; detach removes the same two.
        ownerTracker.addDependency(DependencyType.SMART, line1Tracker);
        ownerTracker.addDependency(DependencyType.SMART, line2Tracker);
    }

    @Override
    public void detach() {
        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker line1Tracker = firstLine.getDependencyTracker();
        final DependencyTracker line2Tracker = secondLine.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, line1Tracker);
        ownerTracker.removeDependency(DependencyType.SMART, line2Tracker);
        super.detach();
    }

    @Override
    public Class getParentType(final int index) {
        if (index <= 1) {
            // Both parent slots hold lines.
            return ILineObject.class;
        }
        throw new IllegalArgumentException("Index can be 0/1(ILineObject) but got " + index);
    }

    @Override
    public void validate(final InvalidationFlags flags) {
        final PointObject owner = getOwner();

        // Each line is read as its point at parameter 0 plus its tangent, which need not be of
        // unit length.
        final Vector2D P1 = firstLine.toCoordinate(0);
        final Vector2D P2 = secondLine.toCoordinate(0);
        final Vector2D d1 = firstLine.tangent();
        final Vector2D d2 = secondLine.tangent();
        final double n = cross(d1, d2);
        // The 1e-10 limit applies to the raw cross product, so it depends on the tangents' lengths
        // as well as their angle.
        if(Math.abs(n) < 1.0e-10) {
            owner.markInvalid();
        }
        else {
            // Example: P1=(0,0), d1=(1,0), P2=(2,-1), d2=(0,1) give n=-1, u1=-2/-1=2 and
            // u2=-1/-1=1, and both lines reach (2,0).
            final double u1 = (P1.x * d2.y - P2.x * d2.y - P1.y * d2.x + P2.y * d2.x) / n;
            final double u2 = (-P1.y * d1.x + P2.y * d1.x + P1.x * d1.y - P2.x * d1.y) / n;
            // A parameter outside a line's valid range means the crossing lies beyond that line's
            // extent, so the owner is marked invalid.
            if (!firstLine.isParameterValid(u1) || !secondLine.isParameterValid(u2)) {
                owner.markInvalid();
            } else {
                owner.setVector(firstLine.toCoordinate(u1));
            }
        }
    }

    /**
     * Same computation as validate without an owner: null for near-parallel lines or an
     * out-of-range parameter, otherwise the crossing point.
     */
    public static Vector2D intersection(final ILineObject firstLine, final ILineObject secondLine) {
        final Vector2D P1 = firstLine.toCoordinate(0);
        final Vector2D P2 = secondLine.toCoordinate(0);
        final Vector2D d1 = firstLine.tangent();
        final Vector2D d2 = secondLine.tangent();
        final double n = cross(d1, d2);
        if(Math.abs(n) < 1.0e-10) {
            return null;
        }
        else {
            final double u1 = (P1.x * d2.y - P2.x * d2.y - P1.y * d2.x + P2.y * d2.x) / n;
            final double u2 = (-P1.y * d1.x + P2.y * d1.x + P1.x * d1.y - P2.x * d1.y) / n;
            if (!firstLine.isParameterValid(u1) || !secondLine.isParameterValid(u2)) {
                return null;
            } else {
                return firstLine.toCoordinate(u1);
            }
        }
    }

    /**
     * The sign is opposite to the usual d1.x*d2.y - d1.y*d2.x; the numerators in the solvers use
     * the matching sign, so u1 and u2 come out right.
     */
    private static double cross(final Vector2D d1, final Vector2D d2) {
        return d1.y * d2.x - d1.x * d2.y;
    }

    @Override
    public boolean isParentsValid() {
        return firstLine.isValid() && secondLine.isValid();
    }

    @Override
    public boolean doesStrictlyDependsOn(final ICanvasObject parent) {
        return parent == firstLine || parent == secondLine ||
                firstLine.doesStrictlyDependOn(parent) || secondLine.doesStrictlyDependOn(parent);
    }

    @Override
    public void visitParents(final IHierarchyVisitor visitor) {
        visitor.visit(firstLine);
        visitor.visit(secondLine);
    }

    @Override
    public Vector2D transferMovement(final int index, final Vector2D parentMovement) {
        // Movement of either line passes through unchanged; any other index throws.
        if (index >= 0 && index <= 1) {
            return parentMovement;
        }
        throw new IllegalArgumentException("Only indices 0,1 are supported");
    }

    @Override
    public void setParent(final int index, final ICanvasObject parent) throws SubstituteException {
        // The previous parent is captured before replaceParent so its tracker can still be
        // reached.
        final ICanvasObject previous = getParents().get(index);
        super.replaceParent(index, parent);
        firstLine = (ILineObject) getParents().get(0);
        secondLine = (ILineObject) getParents().get(1);

        //update dependencies
        final DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        final DependencyTracker oldTracker = previous.getDependencyTracker();
        final DependencyTracker newTracker = parent.getDependencyTracker();
        ownerTracker.removeDependency(DependencyType.SMART, oldTracker);
        ownerTracker.addDependency(DependencyType.SMART, newTracker);
        getOwner().parentReplaced(previous, parent);
    }

    @Override
    public void save(final StorageWriteNode node) throws StorageException {
        super.save(node);
        // Writes the same keys the storage constructor reads.
        node.createChild("first-line").put(firstLine);
        node.createChild("second-line").put(secondLine);
    }

    @Override
    public IAnalytics analytics() {
        // Argument 0 or 1 can replace the matching line with any TangentCurve; unset arguments
        // fall back to the stored lines, which are not checked for validity.
        return new FunctionCall(2) {
            @Override
            public Vector2D compute() {
                final TangentCurve line1;
                if (isArgumentSet(0)) {
                    line1 = (TangentCurve) get(0);
                } else {
                    line1 = firstLine;
                }
                final Vector2D P1 = line1.vector(0);
                final Vector2D d1 = line1.tangent();

                final TangentCurve line2;
                if (isArgumentSet(1)) {
                    line2 = (TangentCurve) get(1);
                } else {
                    line2 = secondLine;
                }

                final Vector2D P2 = line2.vector(0);
                final Vector2D d2 = line2.tangent();

                final double n = cross(d1, d2);
                // Returns null rather than throwing for near-parallel lines, using the same 1e-10
                // limit as validate.
                if (Math.abs(n) < 1e-10) {
                    return null;
                } else {
                    final double u1 = (P1.x * d2.y - P2.x * d2.y - P1.y * d2.x + P2.y * d2.x) / n;
                    final double u2 = (-P1.y * d1.x + P2.y * d1.x + P1.x * d1.y - P2.x * d1.y) / n;
                    // Each curve checks its own parameter; failing either returns null.
                    if (!line1.isParameterValid(u1)) {
                        return null;
                    } else if (!line2.isParameterValid(u2)) {
                        return null;
                    } else {
                        return line1.vector(u1);
                    }
                }
            }
        };
    }

    private ILineObject firstLine;
    private ILineObject secondLine;
}
