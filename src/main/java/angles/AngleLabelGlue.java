/*
 * Keeps a label placed against an angle by storing a position along the arc and a distance, and
 * turning them back into a point through the angle's toCoordinate. Dragging the label changes only
 * the position along the arc, which is worked out from the dragged point's direction as seen from
 * the angle's center. Validation writes the computed point into the label's origin. While
 * attached, the label's dependency tracker holds a PRESENTATION dependency on the angle's tracker,
 * and setParent moves that dependency to a replacement angle.
 */
package angles;

import labels.AbstractLabelGlue;
import labels.Label;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Привязка надписи к углу.
 *
 */
public class AngleLabelGlue extends AbstractLabelGlue
{
    /**
     * Position along the arc. AngleObject.toCoordinate maps 0 to the arc start and 1 to start plus
     * extent, and 0.5, the default when no location is given, to the middle.
     */
    private double angleParam = 0.5;
    /**
     * Offset handed to toCoordinate, which adds it to the angle's arc radius. move never changes
     * it.
     */
    private double distance;

    private IAngleObject angle;

    public AngleLabelGlue(StorageReadNode node) throws StorageException
    {
        super(node, AngleComponentFactory.ANGLE_LABEL_GLUE_TYPE_ID);

        // The stored object is cast to AngleObject, so loading throws ClassCastException for any
        // other angle implementation.
        this.angle = (AngleObject) node.getChild("angle").getObject();
        // Newer data stores the parameter under "angle-param". When that child has no value, the
        // older "angleProportion" key is read instead, and save always writes the newer key.
        if (node.getChild("angle-param").hasValue())
            this.angleParam = node.getChild("angle-param").getDoubleOrDefault(this.angleParam);
        else
            this.angleParam = node.getChild("angleProportion").getDouble();
        this.distance = node.getChild("distance").getDouble();

        watchParent(this.angle);
    }

    public AngleLabelGlue(IAngleObject angle, Vector2D location, double distance)
    {
        super(AngleComponentFactory.ANGLE_LABEL_GLUE_TYPE_ID);

        this.angle = angle;
        // A given location is projected onto the arc by the angle's toParametric, which in
        // AngleObject is clamped to [0, 1]. Without a location the label starts at the arc middle.
        if (location != null)
            this.angleParam = angle.toParametric(location);
        else
            this.angleParam = 0.5;
        this.distance = distance;

        watchParent(this.angle);
    }

    @Override
    public void attach(Label obj)
    {
        super.attach(obj);

        // The label's tracker gains a PRESENTATION dependency on the angle's tracker. detach
        // removes it, and setParent moves it to the new angle.
        DependencyTracker labelTracker = obj.getDependencyTracker();
        DependencyTracker aTracker = angle.getDependencyTracker();
        labelTracker.addDependency(DependencyType.PRESENTATION, aTracker);
    }

    @Override
    public void detach()
    {
        // The dependency is removed before super.detach, so getOwner is read before the base class
        // detaches.
        DependencyTracker pTracker = ((Label) getOwner()).getDependencyTracker();
        DependencyTracker aTracker = angle.getDependencyTracker();
        pTracker.removeDependency(DependencyType.PRESENTATION, aTracker);
        super.detach();
    }

    @Override
    public Vector2D move(Vector2D delta)
    {
        // Only the moved point's direction from the angle's center is used and its distance is
        // dropped, so the label slides along the arc at its kept distance.
        Vector2D old = getLocation();
        Vector2D newLoc = old.translate(delta);

        double angleStart = angle.getStart();
        double angleExtent = angle.getExtent();
        double newPhi = newLoc.diff(angle.getCenter()).phi();

        // The direction is taken within half a turn of the arc's middle, so an arc that passes the
        // zero direction is followed too, and a direction outside the arc goes to the nearer end:
        // the parameter is clamped to [0, 1].
        newPhi -= 2 * Math.PI * Math.floor((newPhi - angleStart - angleExtent / 2 + Math.PI) / (2 * Math.PI));
        // Example: start 0, extent π/2, new direction −0.1. The shift floors (−0.1 − π/4 + π)/(2π)
        // ≈ 0.36 to 0, so the direction stays −0.1, lies before start, and the parameter becomes
        // 0.
        if (newPhi - angleStart < 0)
            setParametric(0);
        else if (newPhi - angleStart > angleExtent)
            setParametric(1);
        else
            setParametric((newPhi - angleStart) / angleExtent);

        invalidate();

        // Returns the displacement actually applied, which differs from delta whenever the dragged
        // point is snapped back onto the arc.
        return getLocation().diff(old);
    }

    void setParametric(double in)
    {
        angleParam = in;
        invalidate();
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
        invalidate();
    }

    @Override
    public Class getParentType(int index)
    {
        // The only parent is at index 0, typed AngleObject.
        if (index == 0)
            return AngleObject.class;
        else
            throw new IllegalArgumentException("Index can be 0 only");
    }

    @Override
    public void validate(InvalidationFlags flags)
    {
        // The flags argument is ignored: the base class is always validated with ALL. Then the
        // label's origin is set to the point for the current parameter and distance.
        super.validate(InvalidationFlags.ALL);
        ((Label) this.getOwner()).setOrigin(this.getLocation());

    }

    public Vector2D getLocation()
    {
        return angle.toCoordinate(angleParam, distance);
    }

    @Override
    public boolean isParentsValid()
    {
        return angle.isValid();
    }

    @Override
    public Vector2D transferMovement(int index, Vector2D delta)
    {
        // Returns the zero vector for any index, unlike ThreePointsAngleGlue, which returns delta
        // unchanged.
        return Vector2D.ZERO;
    }

    @Override
    public void setParent(int index, ICanvasObject object) throws SubstituteException
    {
        // The old tracker is removed while this.angle still refers to the old parent. Only then is
        // the field reloaded from the parent list and the dependency added to the new angle's
        // tracker, so the label keeps no dependency on the replaced angle.
        ICanvasObject oldParent = getParentList().get(index);
        super.replaceParent(index, object);
        DependencyTracker labelTracker = ((Label) getOwner()).getDependencyTracker();
        labelTracker.removeDependency(DependencyType.PRESENTATION, angle.getDependencyTracker());
        this.angle = (IAngleObject) getParentList().get(0);
        ((Label) this.getOwner()).parentReplaced(oldParent, object);
        labelTracker.addDependency(DependencyType.PRESENTATION, angle.getDependencyTracker());
    }

    public ILabelable getParent()
    {
        return angle;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        // Keys match those the storage constructor reads.
        node.createChild("angle").put(this.angle);
        node.createChild("distance").setDouble(this.distance);
        node.createChild("angle-param").setDouble(this.angleParam);
    }

}
