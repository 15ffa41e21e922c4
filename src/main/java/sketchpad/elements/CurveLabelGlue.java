/*
 * Places a label at an offset from a point on a parametric curve. The curve parameter picks the
 * point, and the label is shifted along the unit normal by a distance converted from screen to
 * logical units, on the side chosen by a flag. attach adds SMART and PRESENTATION dependencies
 * from the label's tracker to the curve's tracker; detach removes them, and setParent moves them
 * to a substitute curve. validate copies the computed location into the label's origin, or marks
 * the label invalid when the curve gives no point.
 */
package sketchpad.elements;

import labels.AbstractLabelGlue;
import labels.Label;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IParametricCurveObject;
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
 * Glue that binds a label to a parametric curve.
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/common/CurveLabelGlue.xml")
public class CurveLabelGlue extends AbstractLabelGlue
{
    protected IParametricCurveObject curve;
    protected double parameter;
    protected boolean side;
    protected double distance;

    public CurveLabelGlue(IParametricCurveObject curve, double parameter, double distance, boolean side)
    {
        super("curve-label-glue");
        this.curve = curve;
        this.parameter = parameter;
        this.side = side;
        this.distance = distance;
        // The curve is registered as the only parent, which getParentType index 0 and setParent
        // rely on.
        registerParent(curve);
    }

    public CurveLabelGlue(StorageReadNode node) throws StorageException
    {
        super(node, "curve-label-glue");
        this.curve = (IParametricCurveObject) node.getChild("curve").getObject();
        this.parameter = node.getChild("parameter").getDouble();
        this.distance = node.getChild("distance").getDouble();
        this.side = node.getChild("side").getBoolean();
        registerParent(curve);
    }

    public void attach(Label label)
    {
        super.attach(label);

        DependencyTracker labelTracker = label.getDependencyTracker();
        DependencyTracker curveTracker = curve.getDependencyTracker();

        // Both dependency kinds are added so the label follows changes to the curve; detach and
        // setParent remove exactly these two.
        labelTracker.addDependency(DependencyType.SMART, curveTracker);
        labelTracker.addDependency(DependencyType.PRESENTATION, curveTracker);
    }

    public void detach()
    {
        // The owner label is read before super.detach runs, because its tracker is needed to
        // remove the dependencies.
        DependencyTracker labelTracker = ((Label) getOwner()).getDependencyTracker();
        DependencyTracker curveTracker = curve.getDependencyTracker();

        labelTracker.removeDependency(DependencyType.SMART, curveTracker);
        labelTracker.removeDependency(DependencyType.PRESENTATION, curveTracker);
        super.detach();
    }

    public Vector2D move(Vector2D delta)
    {
        // The current location moved by delta is projected back onto the curve to get a new
        // parameter. The method returns the label's actual displacement, which can differ from
        // delta because the label stays at its fixed offset from the curve.
        Vector2D fpoint = getLocation();
        Vector2D spoint = fpoint.translate(delta);
        setParameter(curve.toParametric(spoint));
        invalidateLocation();
        return getLocation().diff(fpoint);
    }

    public double getParameter()
    {
        return parameter;
    }

    public void setParameter(double parameter)
    {
        // A parameter the curve rejects is ignored without error, and the location stays
        // unchanged.
        if (curve.isParameterValid(parameter))
        {
            this.parameter = parameter;
            invalidateLocation();
        }
    }

    public boolean isSide()
    {
        return side;
    }

    public void setSide(boolean side)
    {
        this.side = side;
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
        {
            return IParametricCurveObject.class;
        }

        // Only index 0 exists, so any other index throws.
        throw new IllegalArgumentException("Index should be 0, but got " + index);
    }

    public void validate(InvalidationFlags flags)
    {
        // The base is always validated with ALL, whatever flags were passed in.
        super.validate(InvalidationFlags.ALL);

        Label label = (Label) getOwner();

        Vector2D point = getLocation();
        // A null location means the curve has no point at this parameter. The label is then marked
        // invalid, and its origin is left as it was.
        if (point == null)
        {
            label.markInvalid();
            return;
        }

        label.setOrigin(point);
    }

    protected Vector2D getLocation()
    {
        Vector2D cpoint = curve.toCoordinate(parameter);
        if (cpoint == null)
        {
            return null;
        }

        // The unit normal is the perpendicular of the tangent. The distance is scaled separately
        // per axis through the space of the label's owner, so the x and y offsets may differ in
        // logical units.
        Vector2D normal = curve.tangent(parameter).perpend().norm();
        ScreenSize sdelta = ((Label) getOwner()).getOwner().getSpace().scaleToLogical(distance, distance);

        // If side is true the normal is added, otherwise it is subtracted. For example, a point at
        // (10,10) with normal (0,1) and a scaled distance of 2 gives (10,12) or (10,8).
        if (side)
        {
            return new Vector2D(cpoint.x + normal.x * sdelta.width, cpoint.y + normal.y * sdelta.height);
        }

        return new Vector2D(cpoint.x - normal.x * sdelta.width, cpoint.y - normal.y * sdelta.height);
    }

    public boolean isParentsValid()
    {
        return curve.isValid();
    }

    public Vector2D transferMovement(int index, Vector2D delta)
    {
        // Movement of the curve is never passed on to the label.
        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject substitute) throws SubstituteException
    {
        // The old parent is captured before replacement so its dependencies can be removed
        // afterwards.
        ICanvasObject oldParent = getParents().get(index);
        super.replaceParent(index, substitute);
        // The curve field is re-read from the parent list so it points to the substitute.
        curve = (IParametricCurveObject) getParents().get(0);

        // Replacing a parent with the same object skips the dependency swap, but the label is
        // still notified.
        if (oldParent != substitute)
        {
            DependencyTracker labelTracker = ((Label) getOwner()).getDependencyTracker();
            DependencyTracker subCurveTracker = substitute.getDependencyTracker();
            DependencyTracker subOldTracker = oldParent.getDependencyTracker();

            labelTracker.removeDependency(DependencyType.SMART, subOldTracker);
            labelTracker.removeDependency(DependencyType.PRESENTATION, subOldTracker);

            labelTracker.addDependency(DependencyType.SMART, subCurveTracker);
            labelTracker.addDependency(DependencyType.PRESENTATION, subCurveTracker);
        }

        ((Label) getOwner()).parentReplaced(oldParent, substitute);
    }

    public ILabelable getParent()
    {
        return curve;
    }

    public void save(StorageWriteNode writeNode) throws StorageException
    {
        super.save(writeNode);
        writeNode.createChild("curve").put(curve);
        writeNode.createChild("parameter").setDouble(parameter);
        writeNode.createChild("distance").setDouble(distance);
        writeNode.createChild("side").setBoolean(side);
    }
}
