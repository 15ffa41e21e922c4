package glue;

import labels.AbstractLabelGlue;
import labels.Label;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Keeps a point's label at a polar offset from the point: a direction, stored in turns (0.25 is a
 * quarter turn), and a distance in screen units, so the label keeps its place on the screen at any
 * zoom. Dragging the label turns it around the point; the distance stays.
 */
public class LabelOffsetGlue extends AbstractLabelGlue
{
    private IPointObject point;
    /**
     * Turns, not radians: a phi() of pi/2 gives 0.25, a quarter turn from the x axis.
     */
    private double angle;
    /**
     * Screen units, converted to logical units on every getLocation, so the label keeps its screen
     * distance at any zoom.
     */
    private double distance;

    public LabelOffsetGlue(IPointObject point, Vector2D position, double distance)
    {
        super(PointObjectFactory.POINT_LABEL_GLUE_TYPE_ID);
        this.point = point;
        this.distance = distance;
        Vector2D origin = point.getVector();
        // A position on the point itself gives the direction 0, to the right of the point.
        if (position != null && origin != null)
            this.angle = position.diff(origin).phi() / (2 * Math.PI);
        // Added after the fields are set; the point is this glue's only parent, at index 0.
        addParent(point);
    }

    public LabelOffsetGlue(StorageReadNode node) throws StorageException
    {
        super(node, PointObjectFactory.POINT_LABEL_GLUE_TYPE_ID);
        // Read before addParent below, which needs the stored point.
        this.point = (IPointObject) node.getChild("point").getObject();
        this.angle = node.getChild("angle").getDouble();
        this.distance = node.getChild("distance").getDouble();
        addParent(point);
    }

    /**
     * The label depends on the point for presentation, so redrawing the point redraws the label.
     */
    public void attach(Label label)
    {
        super.attach(label);
        // Paired with the removal in detach; the same pair moves to the new point in setParent.
        label.getDependencyTracker().addDependency(DependencyType.PRESENTATION, point.getDependencyTracker());
    }

    /**
     * The dependency is removed before super.detach(), while getOwner() still returns the label.
     */
    public void detach()
    {
        DependencyTracker labelTracker = ((Label) getOwner()).getDependencyTracker();
        labelTracker.removeDependency(DependencyType.PRESENTATION, point.getDependencyTracker());
        super.detach();
    }

    /**
     * Only the direction follows the drag; the actual shift of the label is returned.
     */
    public Vector2D move(Vector2D delta)
    {
        Vector2D old = getLocation();
        // Without a place there is nothing to turn, and the label doesn't move.
        if (old == null)
            return Vector2D.ZERO;
        Vector2D moved = old.translate(delta);
        // Only the angle changes and the distance stays, so the label slides on its circle round
        // the point; the point has a position here, since old was not null.
        this.angle = moved.diff(point.getVector()).phi() / (2 * Math.PI);
        invalidateLocation();
        Vector2D now = getLocation();
        // The shift can differ from delta: dragging a label at angle 0 straight away from the
        // point keeps angle 0, and the shift is zero.
        return now == null ? Vector2D.ZERO : now.diff(old);
    }

    public double getAngle()
    {
        return angle;
    }

    public void setAngle(double angle)
    {
        this.angle = angle;
        invalidateLocation();
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
        invalidateLocation();
    }

    public Class getParentType(int index)
    {
        if (index == 0)
            return IPointObject.class;
        // Only one parent, the point.
        throw new IllegalArgumentException("Index should be 0, but got " + index);
    }

    public void validate(InvalidationFlags flags)
    {
        // Validates with ALL whatever flags come in; without a point position the label is marked
        // invalid rather than moved.
        super.validate(InvalidationFlags.ALL);
        Label owner = (Label) getOwner();
        Vector2D location = getLocation();
        if (location == null)
            owner.markInvalid();
        else
            owner.setOrigin(location);
    }

    /**
     * @return the label's place: the point shifted by distance screen units in the direction
     *         angle, or null while the point has no position
     */
    protected Vector2D getLocation()
    {
        Vector2D origin = point.getVector();
        if (origin == null)
            return null;
        Label label = (Label) getOwner();
        // label offset is given in screen units, convert it to logical ones
        ScreenSize size = label.getOwner().getSpace().scaleToLogical(distance, distance);
        double phi = 2 * Math.PI * angle;
        // Width and height are scaled apart, so with unequal axis scales the offset traces an
        // ellipse in logical units. At angle 0.25, phi is pi/2 and the label sits size.height
        // straight along y.
        return new Vector2D(origin.x + size.width * Math.cos(phi), origin.y + size.height * Math.sin(phi));
    }

    public boolean isParentsValid()
    {
        return point.isValid();
    }

    /**
     * Moving the label never moves the point.
     */
    public Vector2D transferMovement(int parentIndex, Vector2D diff)
    {
        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject parent) throws SubstituteException
    {
        // Taken before the replacement, to move the presentation dependency off it.
        ICanvasObject oldParent = getParents().get(index);
        super.replaceParent(index, parent);
        point = (IPointObject) getParents().get(0);
        Label label = (Label) getOwner();
        // The label is told even when the parent is the same object; only the dependency swap is
        // skipped then.
        label.parentReplaced(oldParent, parent);
        if (oldParent != parent)
        {
            DependencyTracker labelTracker = label.getDependencyTracker();
            labelTracker.removeDependency(DependencyType.PRESENTATION, oldParent.getDependencyTracker());
            labelTracker.addDependency(DependencyType.PRESENTATION, parent.getDependencyTracker());
        }
    }

    public ILabelable getParent()
    {
        return point;
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("point").put(point);
        node.createChild("angle").setDouble(angle);
        node.createChild("distance").setDouble(distance);
    }
}
