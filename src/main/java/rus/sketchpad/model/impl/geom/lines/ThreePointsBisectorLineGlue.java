/*
 * Glues a LineObject to three points so it starts at the middle point and follows the bisector of
 * the angle the other two make there. All three points are parents in order, and each gets a SMART
 * link to the owner's tracker in attach, removed again in detach. validate writes the origin and
 * tangent into the owner. analytics repeats the same angle steps, letting a call argument override
 * each position. chooseSmallerAngle decides which of the two angles at the vertex is halved.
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
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

public class ThreePointsBisectorLineGlue extends MovableCanvasObject<LineObject>
{
    protected IPointObject firstPoint;
    protected IPointObject secondPoint;
    protected IPointObject thirdPoint;
    /**
     * When true, the bisector halves the angle of at most π between the two rays. When false, it
     * halves the sweep from the third point's direction up to the first point's in increasing phi,
     * which may exceed π.
     */
    protected boolean chooseSmallerAngle;


    public ThreePointsBisectorLineGlue(IPointObject firstPoint, IPointObject secondPoint,
                                       IPointObject thirdPoint, boolean chooseSmallerAngle)
    {
        super("line-glue:three-points-bisector");
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        this.thirdPoint = thirdPoint;
        this.chooseSmallerAngle = chooseSmallerAngle;
        addParent(this.firstPoint);
        addParent(this.secondPoint);
        addParent(this.thirdPoint);
    }


    public ThreePointsBisectorLineGlue(StorageReadNode node) throws StorageException
    {
       super(node, "line-glue:three-points-bisector");
        firstPoint = (IPointObject) node.getChild("first-point").getObject();
        secondPoint = (IPointObject) node.getChild("second-point").getObject();
        thirdPoint = (IPointObject) node.getChild("third-point").getObject();
        // A missing flag in storage defaults to false, so such records halve the unrestricted
        // sweep.
        chooseSmallerAngle = node.getChild("choose-smaller-angle").getBooleanOrDefault(false);
        addParent(firstPoint);
        addParent(secondPoint);
        addParent(thirdPoint);
    }


    public void attach(LineObject owner)
    {
        super.attach(owner);
        DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        // Every entry of the inherited parents list, which means all three points, gets the SMART
        // link; detach walks the same list to remove them.
        for (Object parent : parents) {
            ICanvasObject object = (ICanvasObject) parent;
            object.getDependencyTracker().addDependent(DependencyType.SMART, ownerTracker);
        }
    }


    public void detach()
    {
        DependencyTracker ownerTracker = getOwner().getDependencyTracker();
        for (Object parent : parents) {
            ICanvasObject object = (ICanvasObject) parent;
            object.getDependencyTracker().removeDependent(DependencyType.SMART, ownerTracker);
        }
        super.detach();
    }


    public Class getParentType(int index)
    {
        if (index < 3)
            return IPointObject.class;
        throw new IllegalArgumentException("Index should be < 3 but got " + index);
    }


    public boolean doesStrictlyDependsOn(ICanvasObject target)
    {
        return firstPoint == target || secondPoint == target || thirdPoint == target ||
                firstPoint.doesStrictlyDependOn(target) || secondPoint.doesStrictlyDependOn(target) ||
                thirdPoint.doesStrictlyDependOn(target);
    }


    public void visitParents(IHierarchyVisitor visitor)
    {
        visitor.visit(firstPoint);
        visitor.visit(secondPoint);
        visitor.visit(thirdPoint);
    }


    public boolean isParentsValid()
    {
        return firstPoint.isValid() && secondPoint.isValid() && thirdPoint.isValid();
    }


    public Vector2D transferMovement(int index, Vector2D movement)
    {
        // Movement is passed unchanged to whichever point is asked, so dragging the line moves
        // each parent by the same vector.
        return movement;
    }


    public void setParent(int index, ICanvasObject newParent) throws SubstituteException
    {
        ICanvasObject oldParent = getParents().get(index);
        super.replaceParent(index, newParent);
        // All three fields are re-read after any replacement, so they always match parent indices
        // 0 to 2.
        firstPoint = (IPointObject) getParents().get(0);
        secondPoint = (IPointObject) getParents().get(1);
        thirdPoint = (IPointObject) getParents().get(2);
        getOwner().parentReplaced(oldParent, newParent);
    }


    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("first-point").put(firstPoint);
        node.createChild("second-point").put(secondPoint);
        node.createChild("third-point").put(thirdPoint);
        // The name matches the storage constructor, which reads it with a false default.
        node.createChild("choose-smaller-angle").setBoolean(chooseSmallerAngle);
    }


    public void validate(InvalidationFlags flags)
    {
        LineObject owner = getOwner();
        Vector2D firstVec = firstPoint.getVector();
        Vector2D secondVec = secondPoint.getVector();
        Vector2D thirdVec = thirdPoint.getVector();
        // The second point is the vertex, so it becomes the origin whatever the angle turns out to
        // be.
        owner.setOrigin(secondVec);

        // Both rays start at the vertex: part1 points to the first point and part2 to the third.
        Vector2D part1 = firstVec.diff(secondVec);
        Vector2D part2 = thirdVec.diff(secondVec);
        double angle1 = part1.phi();
        double angle2 = part2.phi();

        // ensure angle1 >= angle2
        if (angle1 < angle2)
            angle1 += 2.0 * Math.PI;
        // Worked example: angle1 = 0.5, angle2 = 2.0. Since angle1 < angle2, it becomes 0.5 + 2π ≈
        // 6.783, a sweep of about 4.783. That exceeds π, so with chooseSmallerAngle angle1 returns
        // to 0.5 and the bisector angle is 1.25; without it, the angle is (2.0 + 6.783) / 2 ≈
        // 4.392.
        if (chooseSmallerAngle && (angle1 - angle2) > Math.PI)
            angle1 -= 2.0 * Math.PI;

        // and build the bisector
        double a = (angle2 + angle1) / 2.0;
        // A unit direction from the averaged angle. The two flag settings give angles that differ
        // by π, that is, opposite vectors along the same line.
        owner.setTangent(new Vector2D(Math.cos(a), Math.sin(a)));
    }


    public IAnalytics analytics()
    {
        return new FunctionCall(3)
        {
            public TangentCurve compute()
            {
                // Each of the three slots may override the matching point's position; unset slots
                // use the live point, so a caller can evaluate the bisector for trial positions.
                Vector2D firstVec;
                if(isArgumentSet(0))
                    firstVec = (Vector2D) get(0);
                else
                    firstVec = firstPoint.getVector();
                Vector2D secondVec;
                if(isArgumentSet(1))
                    secondVec = (Vector2D) get(1);
                else
                    secondVec = secondPoint.getVector();
                Vector2D thirdVec;
                if(isArgumentSet(2))
                    thirdVec = (Vector2D) get(2);
                else
                    thirdVec = thirdPoint.getVector();

                // These are the same angle steps as in validate; the two must change together or
                // the analytic curve and the drawn line diverge.
                Vector2D part1 = firstVec.diff(secondVec);
                Vector2D part2 = thirdVec.diff(secondVec);
                double angle1 = part1.phi();
                double angle2 = part2.phi();
                // ensure angle1 >= angle2
                if (angle1 < angle2)
                    angle1 += 2.0 * Math.PI;
                if (chooseSmallerAngle && (angle1 - angle2) > Math.PI)
                    angle1 -= 2.0 * Math.PI;
                // and build the bisector
                double a = (angle2 + angle1) / 2.0;
                Vector2D vec =  new Vector2D(Math.cos(a), Math.sin(a));
                // The curve starts at the vertex position actually used, which may be argument 1
                // rather than the live second point.
                return new LineCurve((ILineObject)getOwner(), secondVec, vec);
            }
        };
    }
}
