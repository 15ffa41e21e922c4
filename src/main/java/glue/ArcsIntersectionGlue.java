/*
 * Places a point at one of the two crossings of two arcs. The constructor or stored data pick the
 * crossing through index. attach ties the owning point's dependency tracker to both arcs. validate
 * works out the location with the law of cosines and writes it into the owner, or marks the owner
 * invalid when the crossing is not on both arcs. The static intersection method and analytics
 * repeat the same computation for callers that need a value rather than an updated point.
 * Replacing a parent keeps the cached arcs, the parent list and the SMART dependencies in step.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import app.canvas.factory.PlacementStrategy;
import app.canvas.factory.TrivialStrategy;
import app.geometry.curve.ArcCurve;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class ArcsIntersectionGlue extends MovableCanvasObject<PointObject> implements IntersectionGlue<PointObject>
{
    /**
     * Cached copies of parents 0 and 1; substitute and setParent re-read them from getParents() so
     * the fields and the parent list agree.
     */
    private IArcObject c1;
    private IArcObject c2;
    // which of the two intersection points is used: 0 or 1
    private int index = 0;
    /**
     * Attached to this glue in attach and in setChoiceStrategy, and stored under
     * "choice-strategy".
     */
    private PlacementStrategy choiceStrategy = new TrivialStrategy();

    public ArcsIntersectionGlue(IArcObject c1, IArcObject c2, boolean north)
    {
        super("point-glue:arcs-intersection");

        // north selects index 0, which adds the acos angle in validate; false selects index 1, the
        // crossing on the other side of the line through the centres.
        index = north ? 0 : 1;

        addParent(c1);
        addParent(c2);
        this.c1 = c1;
        this.c2 = c2;
    }

    public ArcsIntersectionGlue(StorageReadNode data) throws StorageException
    {
        super(data, "point-glue:arcs-intersection");

        StorageReadNode child;

        // A "sign" child that has a value takes precedence over "index": a negative sign maps to
        // index 1, and zero or a positive sign maps to 0. save writes only "index".
        child = data.getChild("sign");
        if (child.hasValue())
        {
            double sign = child.getDoubleOrDefault(index);
            index = sign < 0 ? 1 : 0;
        }
        else
        {
            child = data.getChild("index");
            index = child.getInt(index);
        }

        child = data.getChild("circle1");
        c1 = (IArcObject) child.getObject();

        child = data.getChild("circle2");
        c2 = (IArcObject) child.getObject();

        child = data.getChild("choice-strategy");
        // Falls back to the TrivialStrategy from the field initialiser when nothing is stored.
        choiceStrategy = (PlacementStrategy) child.getObjectOrDefault(choiceStrategy);

        // Parents are added in the order c1, c2, so getParents() index 0 and 1 match the fields
        // that substitute and setParent read back.
        addParent(c1);
        addParent(c2);
    }

    public void attach(PointObject point)
    {
        super.attach(point);
        choiceStrategy.attach(this);

        // The point's tracker gets a SMART dependency on each arc's tracker; detach removes the
        // same two.
        DependencyTracker outerDependencies = point.getDependencyTracker();
        DependencyTracker first = c1.getDependencyTracker();
        DependencyTracker second = c2.getDependencyTracker();

        outerDependencies.addDependency(DependencyType.SMART, first);
        outerDependencies.addDependency(DependencyType.SMART, second);
    }

    public void detach()
    {
        // Dependencies are removed before super.detach(), the reverse of attach, which adds them
        // after super.attach().
        DependencyTracker outerDependencies = getOwner().getDependencyTracker();
        DependencyTracker first = c1.getDependencyTracker();
        DependencyTracker second = c2.getDependencyTracker();

        outerDependencies.removeDependency(DependencyType.SMART, first);
        outerDependencies.removeDependency(DependencyType.SMART, second);

        super.detach();
    }

    public PlacementStrategy getChoiceStrategy()
    {
        return choiceStrategy;
    }

    public void setChoiceStrategy(PlacementStrategy choiceStrategy)
    {
        // The new strategy is attached at once because attach() only runs when the glue gets its
        // point; markChanged records the edit.
        this.choiceStrategy = choiceStrategy;
        this.choiceStrategy.attach(this);
        markChanged();
    }

    @Override
    public Class getParentType(int index)
    {
        // Indexes 0 and 1 are the two arcs; any index above 1 throws.
        if (index <= 1)
            return IArcObject.class;
        throw new IllegalArgumentException("Index can be <=1 but got " + index);
    }

    @Override
    public void validate(InvalidationFlags flags)
    {
        PointObject owner = getOwner();

        double r1 = c1.getRadius();
        double r2 = c2.getRadius();
        Vector2D org1 = c1.getCenter();
        double d = org1.distance(c2.getCenter());
        // Law of cosines in the triangle formed by the two centres and a crossing, with sides d,
        // r2 and r1 and the angle at c2's centre: cos = (d² + r2² − r1²) / (2·r2·d). Example: r1 =
        // r2 = 5 and d = 6 give cos = 36/60 = 0.6, an angle of about 0.927 rad (53.13°).
        double cos = (d * d + (r2 - r1) * (r2 + r1)) / (2 * r2 * d);

        // |cos| > 1 means the full circles do not meet, because they are too far apart or one lies
        // inside the other. Coincident centres with different radii give an infinite cos and are
        // rejected here as well.
        if (Math.abs(cos) > 1)
        {
            owner.markInvalid();
            return;
        }

        // c2's angle toward c1's centre; adding or subtracting the acos angle turns to one
        // crossing or the other, and index 0 takes the + side.
        double baseAlpha = c2.toAngle(org1);
        double f = (index == 0 ? 1 : -1) * Math.acos(cos);
        double alpha = baseAlpha + f;

        // A crossing of the full circles may fall outside either arc. c2 rejects parameters
        // outside its range here, and c1 is checked with contains below. Either failure leaves the
        // owner invalid instead of moving it.
        double parameter = c2.toParametric(alpha);
        if (!c2.isParameterValid(parameter))
        {
            owner.markInvalid();
            return;
        }

        Vector2D result = c2.toCoordinate(parameter);
        if (!c1.contains(result))
        {
            owner.markInvalid();
            return;
        }

        owner.setVector(result);
    }

    /**
     * Same steps as validate, but it returns null wherever validate marks the owner invalid, so
     * callers can test a pair of arcs without a glue instance.
     */
    public static Vector2D intersection(IArcObject c1, IArcObject c2, int index)
    {
        double r1 = c1.getRadius();
        double r2 = c2.getRadius();
        Vector2D org1 = c1.getCenter();
        double d = org1.distance(c2.getCenter());
        double cos = (d * d + (r2 - r1) * (r2 + r1)) / (2 * r2 * d);

        if (Math.abs(cos) > 1)
            return null;

        double baseAlpha = c2.toAngle(org1);
        double f = (index == 0 ? 1 : -1) * Math.acos(cos);
        double alpha = baseAlpha + f;

        double parameter = c2.toParametric(alpha);
        if (!c2.isParameterValid(parameter))
            return null;

        Vector2D result = c2.toCoordinate(parameter);
        if (!c1.contains(result))
        {
            return null;
        }

        return result;
    }

    @Override
    public boolean isParentsValid()
    {
        return c1.isValid() && c2.isValid();
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject object)
    {
        // True for either arc itself or for anything either arc strictly depends on, so the check
        // follows the whole parent chain.
        return object == c1 || object == c2 ||
               c1.doesStrictlyDependOn(object) || c2.doesStrictlyDependOn(object);
    }

    @Override
    public void visitParents(IHierarchyVisitor vs)
    {
        vs.visit(c1);
        vs.visit(c2);
    }

    @Override
    public Vector2D transferMovement(int parentIndex, Vector2D delta)
    {
        // Movement of a parent is passed on unchanged.
        return delta;
    }

    @Override
    public boolean substitute(ICanvasObject oldObject, ICanvasObject newObject) throws SubstituteException
    {
        // When canSubstitute refuses, this returns false and changes nothing.
        if (!canSubstitute(oldObject, newObject))
        {
            return false;
        }

        try
        {
            // The fields are re-read from the parent list, not taken from newObject, so each keeps
            // its position. A parent that is not an IArcObject fails the cast and is rethrown as
            // SubstituteException.
            c1 = (IArcObject) getParents().get(0);
            c2 = (IArcObject) getParents().get(1);

            getOwner().parentReplaced(oldObject, newObject);

            DependencyTracker outerDependencies = getOwner().getDependencyTracker();
            DependencyTracker newDependencies = newObject.getDependencyTracker();
            DependencyTracker oldDependencies = oldObject.getDependencyTracker();

            // Moves the SMART dependency from the old object's tracker to the new one's, keeping
            // what attach set up.
            outerDependencies.removeDependency(DependencyType.SMART, oldDependencies);
            outerDependencies.addDependency(DependencyType.SMART, newDependencies);
            return true;
        }
        catch (ClassCastException cce)
        {
            throw new SubstituteException((ICanvasObject) this, oldObject, newObject, cce);
        }
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException
    {
        // if new parent is incompatible, most likely that exception will be thrown
        // in this method
        ICanvasObject oldParent = getParents().get(index);

        // replaceParent updates the parent list first. The fields are then refreshed from it, the
        // dependency is swapped, and the owner is told last.
        super.replaceParent(index, newParent);
        c1 = (IArcObject) getParents().get(0);
        c2 = (IArcObject) getParents().get(1);

        DependencyTracker outerDependencies = getOwner().getDependencyTracker();
        DependencyTracker oldDependencies = oldParent.getDependencyTracker();
        DependencyTracker newDependencies = newParent.getDependencyTracker();

        outerDependencies.removeDependency(DependencyType.SMART, oldDependencies);
        outerDependencies.addDependency(DependencyType.SMART, newDependencies);

        getOwner().parentReplaced(oldParent, newParent);
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);

        StorageWriteNode child;

        // Only "index" is written; the "sign" key read by the loading constructor is never
        // produced here.
        child = data.createChild("index");
        child.setInt(index);

        child = data.createChild("circle1");
        child.put(c1);

        child = data.createChild("circle2");
        child.put(c2);

        child = data.createChild("choice-strategy");
        child.put(choiceStrategy);
    }

    @Override
    public IAnalytics analytics()
    {
        // Two optional arguments replace c1 and c2 with ArcCurve values; arguments that are not
        // set fall back to the glue's own arcs.
        return new FunctionCall(2)
        {
            public Vector2D compute()
            {
                ArcCurve c1 = isArgumentSet(0) ? (ArcCurve) get(0) : ArcsIntersectionGlue.this.c1;
                Vector2D org1 = c1.getCenter();
                double r1 = c1.getRadius();

                ArcCurve c2 = isArgumentSet(1) ? (ArcCurve) get(1) : ArcsIntersectionGlue.this.c2;
                Vector2D org2 = c2.getCenter();
                double r2 = c2.getRadius();

                final double d = org1.distance(org2);
                double cos = (d * d + (r2 - r1) * (r2 + r1)) / (2 * r2 * d);

                if (Math.abs(cos) > 1)
                {
                    return null;
                }

                // Unlike validate, this treats both curves as full circles. The angle comes from
                // the vector between the centres, and the point is built as org2 + r2·(cos α, sin
                // α), with no parameter-range or contains test.
                final double baseAlpha = org1.diff(org2).phi();
                final double f = (ArcsIntersectionGlue.this.index == 0 ? 1 : -1) * Math.acos(cos);
                final double alpha = baseAlpha + f;

                return org2.translate(r2 * Math.cos(alpha), r2 * Math.sin(alpha));
            }
        };
    }
}
