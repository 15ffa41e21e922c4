/*
 * Drives an AngleObject from three point objects: the first and second points give the arm
 * directions, and the center point gives the vertex. On validate it reads the points' coordinates
 * and orders the two arm directions, swapping them for the smaller angle when the owner asks. It
 * then writes start, end and center into the owning angle. The points are also its parents, in
 * list order first, center, second; substitute and setParent reload the fields from that list and
 * call the angle's parentReplaced. transferMovement returns the given delta unchanged for every
 * parent.
 */
package angles;

import app.canvas.factory.MovableCanvasObject;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Привязка угла к трём точка-объектам.
 * 
 */
public class ThreePointsAngleGlue extends MovableCanvasObject
{
    /**
     * Kept in step with parent list entries 0, 1 and 2.
     */
    private IPointObject firstPoint;
    private IPointObject centerPoint;
    private IPointObject secondPoint;

    public ThreePointsAngleGlue(StorageReadNode node) throws StorageException
    {
        super(node, AngleComponentFactory.THREE_POINTS_GLUE_TYPE_ID);

        this.firstPoint = (IPointObject) node.getChild("first-point").getObject();
        this.centerPoint = (IPointObject) node.getChild("center-point").getObject();
        this.secondPoint = (IPointObject) node.getChild("second-point").getObject();

        watchParent(this.firstPoint);
        watchParent(this.centerPoint);
        watchParent(this.secondPoint);
    }

    public ThreePointsAngleGlue(IPointObject firstPoint, IPointObject centerPoint,
            IPointObject secondPoint)
    {
        super(AngleComponentFactory.THREE_POINTS_GLUE_TYPE_ID);

        this.firstPoint = firstPoint;
        this.centerPoint = centerPoint;
        this.secondPoint = secondPoint;

        watchParent(this.firstPoint);
        watchParent(this.centerPoint);
        watchParent(this.secondPoint);
    }

    @Override
    public Class getParentType(int index)
    {
        if (index < 3)
            return IPointObject.class;
        else
            throw new IllegalArgumentException("Index should be < 3 but got " + index);
    }

    @Override
    public void validate(InvalidationFlags flags)
    {
        // The owner is cast to AngleObject, and flags is not consulted: each call recomputes
        // start, end and center from the current point coordinates.
        AngleObject angle = (AngleObject) getOwner();

        double start;
        double end;

        Vector2D point1 = this.firstPoint.getVector();
        Vector2D point2 = this.centerPoint.getVector();
        Vector2D point3 = this.secondPoint.getVector();

        // The arms are vectors from the center point to the first and second points.
        Vector2D a = point1.diff(point2);
        Vector2D b = point3.diff(point2);

        // Without the smaller-angle choice, the arc runs from the first arm's direction to the
        // second's.
        if (!angle.isChooseSmaller())
        {
            start = a.phi();
            end = b.phi();
        }
        else
        {
            // определяем где угол (так, чтобы был в пределах от нуля до 180
            // градусов)
            if ((a.x * b.y - a.y * b.x) >= 0)
            {
                // Reached when the cross product a.x·b.y − a.y·b.x is zero or positive. For
                // example, a = (1, 0) and b = (0, 1) give 1, so a stays the start.
                start = a.phi();
                end = b.phi();
            }
            else
            {
                // A negative cross product swaps the arms. For example, a = (0, 1) and b = (1, 0)
                // give −1, so start comes from b = (1, 0), giving the same arc as the example
                // above.
                start = b.phi();
                end = a.phi();
            }
        }

        // When start lies above end, it is moved back one full turn, so the sweep from start to
        // end is taken in the increasing direction.
        if (start > end)
            start -= 2 * Math.PI;

        // These setters invalidate the angle, whose getters validate again before returning
        // values.
        angle.setStart(start);
        angle.setEnd(end);

        angle.setCenter(point2);
    }

    @Override
    public boolean doesStrictlyDependsOn(ICanvasObject predecessor)
    {
        // True when the predecessor is any of the three points, or anything any of them strictly
        // depends on.
        return (this.centerPoint == predecessor) || (this.centerPoint.doesStrictlyDependOn(predecessor))
                || (this.firstPoint == predecessor) || (this.firstPoint.doesStrictlyDependOn(predecessor))
                || (this.secondPoint == predecessor) || (this.secondPoint.doesStrictlyDependOn(predecessor));
    }

    @Override
    public void visitParents(IHierarchyVisitor visitor)
    {
        // Parents are visited center first, an order that differs from the parent list (first,
        // center, second).
        visitor.visit(this.centerPoint);
        visitor.visit(this.firstPoint);
        visitor.visit(this.secondPoint);
    }

    @Override
    public boolean isParentsValid()
    {
        return (this.centerPoint.isValid()) && (this.firstPoint.isValid())
                && (this.secondPoint.isValid());
    }

    @Override
    public Vector2D transferMovement(int index, Vector2D delta)
    {
        // Returns delta unchanged for any index, in contrast with AngleLabelGlue, which returns
        // zero.
        return delta;
    }

    /**
     * Пытается заменить родителей объекта.
     * 
     * @param before
     *            - текущий объект
     * @param after
     *            - объект, который должен быть вместо текущего
     * @return true, если замена была произведена
     */
    @Override
    public boolean substitute(ICanvasObject before, ICanvasObject after) throws SubstituteException
    {
        /*
         * Замена не может быть произведена, если один из параметров будет
         * одинаков с двумя остальными.
         */
        if (((this.firstPoint == before) && (this.centerPoint == after) && (this.secondPoint == after))
                || ((this.firstPoint == before) && (this.centerPoint == before) && (this.secondPoint == after))
                || ((this.firstPoint == before) && (this.centerPoint == after) && (this.secondPoint == before))
                || ((this.firstPoint == after) && (this.centerPoint == before) && (this.secondPoint == after))
                || ((this.firstPoint == after) && (this.centerPoint == after) && (this.secondPoint == before)))
            throw new SubstituteException(ResourceHelper.getString("error.substitute.angle-same-points"));

        // Each of the five rejected combinations above would leave all three points as the same
        // object. After canReplace returns true, the fields are reloaded from parent list entries
        // 0, 1 and 2. A replacement that is not an IPointObject fails the cast and is rethrown as
        // SubstituteException.
        if (this.canReplace(before, after))
        {
            try
            {
                this.firstPoint = (IPointObject) getParentList().get(0);
                this.centerPoint = (IPointObject) getParentList().get(1);
                this.secondPoint = (IPointObject) getParentList().get(2);

                AngleObject angle = (AngleObject) getOwner();

                angle.parentReplaced(before, after);

                return true;
            }
            catch (ClassCastException e)
            {
                throw new SubstituteException((ICanvasObject) this, before, after, e);
            }
        }
        else
            return false;
    }

    @Override
    public void setParent(int index, ICanvasObject object) throws SubstituteException
    {
        // The old parent is read before replaceParent overwrites the entry, so parentReplaced
        // receives both the old and the new object.
        ICanvasObject oldParent = getParentList().get(index);
        super.replaceParent(index, object);
        this.firstPoint = (IPointObject) getParentList().get(0);
        this.centerPoint = (IPointObject) getParentList().get(1);
        this.secondPoint = (IPointObject) getParentList().get(2);

        AngleObject angle = (AngleObject) getOwner();
        angle.parentReplaced(oldParent, object);
    }

    /**
     * Определяет, в каких координатах находится центральная точка.
     * 
     * @return координаты центральной точки
     */
    public Vector2D getCenterCoordinates()
    {
        // Reads the center point directly, without validating the owning angle.
        return this.centerPoint.getVector();
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);

        // Keys match those the storage constructor reads.
        node.createChild("first-point").put(this.firstPoint);
        node.createChild("center-point").put(this.centerPoint);
        node.createChild("second-point").put(this.secondPoint);
    }

}
