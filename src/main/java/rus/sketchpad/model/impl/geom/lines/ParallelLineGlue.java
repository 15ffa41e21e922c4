/*
 * Glues a LineObject to a base line and a point, so it keeps the base line's tangent while passing
 * through the point. Parent 0 is the base line and parent 1 is the point; the fields mirror that
 * list, and setParent re-reads both after any replacement. Only the point gets a SMART link to the
 * owner's tracker, added in attach and removed in detach. All movement of the glued line is routed
 * to the point, so dragging never moves the base line.
 */
package rus.sketchpad.model.impl.geom.lines;

import java.util.Collections;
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
import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

/**
 * Обеспечивает построение линии, параллельной заданной, но проходящей через
 * заданную точку
 */
public class ParallelLineGlue extends MovableCanvasObject<LineObject> {
    /**
     * точка, задающая линию
     */
    protected IPointObject point;
    /**
     * базовая линия
     */
    protected ILineObject line;

    /**
     * @param line - базовая линия
     * @param point - точка, через которую проходит текущая линия
     */
    public ParallelLineGlue(ILineObject line, IPointObject point) {
        super("line-glue:parallel");
        this.point = point;
        this.line = line;
        // The order fixes the indices used by getParentType, transferMovement and setParent: the
        // line is 0 and the point is 1.
        addParent(line);
        addParent(point);
    }

    public ParallelLineGlue(StorageReadNode node) throws StorageException {
        super(node, "line-glue:parallel");
        // Children are read under the same names save writes, and parents are added in the same
        // order as in the other constructor.
        line = (ILineObject) node.getChild("line").getObject();
        point = (IPointObject) node.getChild("point").getObject();
        addParent(line);
        addParent(point);
    }

    @Override
    public void attach(LineObject owner) {
        super.attach(owner);
        DependencyTracker ownerTracker = owner.getDependencyTracker();
        // Only the point is linked SMART; the base line stays an ordinary parent through
        // addParent.
        point.getDependencyTracker().addDependent(DependencyType.SMART, ownerTracker);
    }

    @Override
    public void detach() {
        DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        point.getDependencyTracker().removeDependent(DependencyType.SMART, ownerTracker);
        super.detach();
    }

    @Override
    public Class getParentType(int index) {
        if (index == 0)
            return ILineObject.class;
        else if (index == 1)
            return IPointObject.class;
        throw new IllegalArgumentException("Index should be < 2 but got " + index);
    }

    @Override
    public void validate(InvalidationFlags flags) {
        LineObject owner = getOwner();
        // The tangent is taken from the base line at validation time, so a rotated base line gives
        // a rotated parallel on the next validate.
        owner.setTangent(line.tangent());
        owner.setOrigin(point.getVector());
    }

    @Override
    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                TangentCurve baseCurve;
                // Slot 0 can carry a trial base curve and slot 1 a trial origin; each unset slot
                // falls back to the live line or point. The line field is assignable directly as a
                // TangentCurve.
                if (isArgumentSet(0))
                    baseCurve = (LineCurve) get(0);
                else
                    baseCurve = line;
                Vector2D origin;
                if (isArgumentSet(1))
                    origin = (Vector2D) get(1);
                else
                    origin = point.getVector();
                return new LineCurve((ILineObject) getOwner(), origin, baseCurve.tangent());
            }
        };
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject target) {
        return point == target || line == target || point.doesStrictlyDependOn(target) || line
                .doesStrictlyDependOn(target);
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
    public Vector2D spread(ICanvasObject target, Vector2D movement, Vector2D[] offsets) {
        // The full movement is written to offsets[0], and the returned remainder is zero.
        offsets[0] = movement;
        return Vector2D.ZERO;
    }

    @Override
    public Vector2D transferMovement(int index, Vector2D movement) {
        // The base line at index 0 receives no movement; any other index, which here is the point,
        // takes all of it. Example: dragging by (3, 1) leaves the base line fixed and moves the
        // point by (3, 1).
        if (index == 0)
            return Vector2D.ZERO;
        return movement;
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        ICanvasObject oldParent = getParents().get(index);
        super.replaceParent(index, newParent);
        line = (ILineObject) getParents().get(0);
        point = (IPointObject) getParents().get(1);
        // Only a change at index 1, the point, moves the SMART link, matching attach, which links
        // only the point.
        if (index == 1 && oldParent != newParent) {
            DependencyTracker ownerTracker = getOwner().getDependencyTracker();
            DependencyTracker oldTracker = oldParent.getDependencyTracker();
            DependencyTracker newTracker = newParent.getDependencyTracker();
            oldTracker.removeDependent(DependencyType.SMART, ownerTracker);
            newTracker.addDependent(DependencyType.SMART, ownerTracker);
        }
        getOwner().parentReplaced(oldParent, newParent);
    }

    @Override
    public List getMovementParents(ICanvasObject target) {
        // The point is the one parent that answers to dragging, consistent with transferMovement.
        return Collections.singletonList(point);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("line").put(line);
        node.createChild("point").put(point);
    }
}
