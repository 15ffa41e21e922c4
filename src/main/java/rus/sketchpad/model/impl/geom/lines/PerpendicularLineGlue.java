/*
 * Keeps a LineObject perpendicular to a parent line and passing through a parent point. The line
 * parent sits at index 0 and the point at index 1. validate copies the line's perpendicular
 * tangent and the point's position into the owner. While attached, the point's tracker holds a
 * SMART link to the owner's tracker, which attach, detach and setParent keep in step. analytics
 * builds a LineCurve that can be rebuilt with substituted arguments, and spread divides a drag
 * between the two parents.
 */
package rus.sketchpad.model.impl.geom.lines;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;
import glue.EmptyPointGlue;

import java.util.List;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class PerpendicularLineGlue extends MovableCanvasObject<LineObject> {

    protected IPointObject point;
    protected ILineObject line;

    public PerpendicularLineGlue(ILineObject line, IPointObject point) {
        super("line-glue:perpendicular");
        this.point = point;
        this.line = line;
        // Parents are added in the order line, point, which matches getParentType and the casts in
        // setParent.
        addParent(line);
        addParent(point);
    }

    public PerpendicularLineGlue(StorageReadNode node) throws StorageException {
        super(node, "line-glue:perpendicular");
        line = (ILineObject) node.getChild("line").getObject();
        point = (IPointObject) node.getChild("point").getObject();
        addParent(line);
        addParent(point);
    }

    @Override
    public void attach(LineObject owner) {
        // The SMART link is added only after super.attach, so it exists exactly while the glue is
        // attached.
        super.attach(owner);
        DependencyTracker lineTracker = owner.getDependencyTracker();
        DependencyTracker pointTracker = point.getDependencyTracker();
        pointTracker.addDependency(DependencyType.SMART, lineTracker);
    }

    @Override
    public void detach() {
        // The link is removed before super.detach(), mirroring the order used in attach.
        DependencyTracker lineTracker = getOwner().getDependencyTracker();
        DependencyTracker pointTracker = point.getDependencyTracker();
        pointTracker.removeDependency(DependencyType.SMART, lineTracker);
        super.detach();
    }

    @Override
    public Class getParentType(int index) {
        switch (index) {
            case 0:
                return ILineObject.class;
            case 1:
                return IPointObject.class;
            default:
                throw new IllegalArgumentException("Index should be < 2 but got " + index);
        }
    }

    @Override
    public void validate(InvalidationFlags flags) {
        LineObject lineObject = getOwner();
        // Both setters invalidate the owner; a zero-length perpendicular would leave the owner
        // marked invalid.
        lineObject.setTangent(line.tangent().perpend());
        lineObject.setOrigin(point.getVector());
    }

    @Override
    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                // Argument slot 0 overrides the line as a TangentCurve and slot 1 overrides the
                // point's position; unset slots fall back to the live parents.
                TangentCurve tc = isArgumentSet(0) ? (TangentCurve) get(0) : line;
                Vector2D v = isArgumentSet(1) ? (Vector2D) get(1) : point.getVector();
                Vector2D tangent = tc.tangent().perpend();
                return new LineCurve((ILineObject) PerpendicularLineGlue.this.getOwner(), v, tangent);
            }
        };
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return point == object || line == object || point.doesStrictlyDependOn(object) || line.doesStrictlyDependOn(object);
    }

    @Override
    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(point);
        visitor.visit(line);
    }

    @Override
    public boolean isParentsValid() {
        return point.isValid() && line.isValid();
    }

    @Override
    public void setParent(int index, ICanvasObject object) throws SubstituteException {
        // The old parent is captured before replacement so its tracker link can be moved.
        ICanvasObject preparent = parentList().get(index);
        super.replaceParent(index, object);

        line = (ILineObject) parentList().get(0);
        point = (IPointObject) parentList().get(1);

        // Only the point, index 1, carries a SMART link, so replacing the line or reusing the same
        // object leaves the trackers untouched.
        if (index == 1 && preparent != object) {
            DependencyTracker lineTracker = getOwner().getDependencyTracker();
            DependencyTracker preparentTracker = preparent.getDependencyTracker();
            DependencyTracker postparentTracker = object.getDependencyTracker();
            preparentTracker.removeDependency(DependencyType.SMART, lineTracker);
            postparentTracker.addDependency(DependencyType.SMART, lineTracker);
        }

        getOwner().parentReplaced(preparent, object);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("point").put(point);
        node.createChild("line").put(line);
    }

    @Override
    public List getMovementParents(ICanvasObject initiator) {
        return getParents();
    }

    @Override
    public Vector2D spread(ICanvasObject initiator, Vector2D movement, Vector2D[] out) {
        // A point held by EmptyPointGlue takes the whole drag and the line none. Otherwise the
        // line takes the part along its tangent and the point the rest. Example: tangent (1,0) and
        // movement (3,4) give out[0]=(3,0) and out[1]=(0,4).
        if (point.getGlue() instanceof EmptyPointGlue) {
            out[0] = Vector2D.ZERO;
            out[1] = movement;
        } else {
            out[0] = movement.project(line.tangent());
            out[1] = movement.subtruct(out[0]);
        }
        return Vector2D.ZERO;
    }

}
