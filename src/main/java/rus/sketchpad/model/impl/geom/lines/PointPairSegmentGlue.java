/*
 * Positions a LineObject through two parent points: origin at the first and tangent equal to
 * second minus first, so parameter 0 is the first point and 1 the second. attach gives both
 * points' trackers a SMART link to the owner's tracker, and detach removes those links. setParent
 * moves the link to a replacing point. Subclasses fix the type id passed to the constructors, as
 * TwoPointsSegmentGlue does.
 */
package rus.sketchpad.model.impl.geom.lines;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;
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

public class PointPairSegmentGlue extends MovableCanvasObject<LineObject> {
    /**
     * Held at parent index 0, which makes it the origin; secondPoint is index 1.
     */
    protected IPointObject firstPoint;
    protected IPointObject secondPoint;

    /**
     * The uid string goes to the superclass as this glue's type id.
     */
    public PointPairSegmentGlue(IPointObject firstPoint, IPointObject secondPoint, String uid) {
        super(uid);
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;

        addParent(this.firstPoint);
        addParent(this.secondPoint);
    }

    public PointPairSegmentGlue(StorageReadNode node, String uid) throws StorageException {
        super(node, uid);
        firstPoint = (IPointObject) node.getChild("first-point").getObject();
        secondPoint = (IPointObject) node.getChild("second-point").getObject();

        addParent(firstPoint);
        addParent(secondPoint);
    }

    @Override
    public void attach(LineObject owner) {
        super.attach(owner);
        DependencyTracker lineTracker = owner.getDependencyTracker();
        DependencyTracker firstTracker = firstPoint.getDependencyTracker();
        DependencyTracker secondTracker = secondPoint.getDependencyTracker();
        // Both endpoints get SMART links, so getSmartRange can cover both of them.
        firstTracker.addDependency(DependencyType.SMART, lineTracker);
        secondTracker.addDependency(DependencyType.SMART, lineTracker);
    }

    @Override
    public void detach() {
        DependencyTracker lineTracker = getOwner().getDependencyTracker();
        DependencyTracker firstTracker = firstPoint.getDependencyTracker();
        DependencyTracker secondTracker = secondPoint.getDependencyTracker();
        // Both links are dropped before super.detach(), mirroring attach.
        firstTracker.removeDependency(DependencyType.SMART, lineTracker);
        secondTracker.removeDependency(DependencyType.SMART, lineTracker);
        super.detach();
    }

    @Override
    public Class getParentType(int index) {
        if (index < 2) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 2 but got " + index);
    }

    @Override
    public void validate(InvalidationFlags flags) {
        LineObject lineObject = getOwner();
        Vector2D firstv = firstPoint.getVector();
        Vector2D tangent = secondPoint.getVector().diff(firstv);
        // Coincident points leave no direction; the owner is marked invalid and keeps its previous
        // origin and tangent.
        if (tangent.labs() < 1e-10)
            lineObject.markInvalid();
        else {
            // The origin is set before the tangent, and each setter invalidates the owner.
            lineObject.setOrigin(firstv);
            lineObject.setTangent(tangent);
        }
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return firstPoint == object
                || secondPoint == object
                || firstPoint.doesStrictlyDependOn(object)
                || secondPoint.doesStrictlyDependOn(object);
    }

    @Override
    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(firstPoint);
        visitor.visit(secondPoint);
    }

    @Override
    public boolean isParentsValid() {
        return firstPoint.isValid() && secondPoint.isValid();
    }

    @Override
    public Vector2D transferMovement(int index, Vector2D movement) {
        // A drag on either endpoint is passed on unchanged.
        return movement;
    }

    @Override
    public void setParent(int index, ICanvasObject object) throws SubstituteException {
        ICanvasObject preparent = parentList().get(index);
        super.replaceParent(index, object);

        firstPoint = (IPointObject) parentList().get(0);
        secondPoint = (IPointObject) parentList().get(1);

        // Both indices carry SMART links, so the link is moved for any replaced index, even when
        // the same object is put back.
        DependencyTracker lineTracker = getOwner().getDependencyTracker();
        DependencyTracker preparentTracker = preparent.getDependencyTracker();
        DependencyTracker postparentTracker = object.getDependencyTracker();
        preparentTracker.removeDependency(DependencyType.SMART, lineTracker);
        postparentTracker.addDependency(DependencyType.SMART, lineTracker);

        getOwner().parentReplaced(preparent, object);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("first-point").put(firstPoint);
        node.createChild("second-point").put(secondPoint);
    }

    @Override
    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                // Substituted arguments replace the endpoints; unset slots use the live point
                // positions. The tangent is formed the same way as in validate.
                Vector2D v1 = isArgumentSet(0) ? (Vector2D) get(0) : firstPoint.getVector();
                Vector2D v2 = isArgumentSet(1) ? (Vector2D) get(1) : secondPoint.getVector();
                Vector2D tangent = v2.diff(v1);
                return new LineCurve((ILineObject) PointPairSegmentGlue.this.getOwner(), v1, tangent);
            }
        };
    }
}
