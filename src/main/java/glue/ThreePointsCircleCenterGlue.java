/*
 * Glue that sets its point to the result of GeometryHelper.lineIntersection on three parent
 * points. The points array mirrors the parent list in the same order. validate and analytics pass
 * the three locations to the helper, and setParent copies the parent list back into the array
 * after a replacement. If the helper returns null, PointObject.setVector marks the owner invalid.
 */
package glue;

import app.canvas.factory.MovableCanvasObject;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.StopProcessingException;

@Deprecated
public class ThreePointsCircleCenterGlue extends MovableCanvasObject
{
    /**
     * Kept in the same order as getParents(); setParent refreshes it from that list.
     */
    private final IPointObject[] points = new IPointObject[3];

    public ThreePointsCircleCenterGlue(IPointObject p1, IPointObject p2, IPointObject p3)
    {
        super("point-glue:three-points-circle-center");

        points[0] = p1;
        points[1] = p2;
        points[2] = p3;

        for (IPointObject point : points)
        {
            addParent(point);
        }
    }

    public ThreePointsCircleCenterGlue(StorageReadNode data) throws StorageException
    {
        super(data, "point-glue:three-points-circle-center");
        points[0] = (IPointObject) data.getChild("first-point").getObject();
        points[1] = (IPointObject) data.getChild("second-point").getObject();
        // Keys must match those written in save, spelling included, or stored data will not load.
        points[2] = (IPointObject) data.getChild("thrid-point").getObject();

        for (IPointObject point : points)
        {
            addParent(point);
        }
    }

    @Override
    public Class getParentType(int index)
    {
        // Indexes below 3 are point parents; 3 and above throw.
        if (index < points.length)
            return IPointObject.class;
        throw new IllegalArgumentException("index can be in [0," + (points.length - 1) + "],"
                + " but got " + index);
    }

    public void validate(InvalidationFlags flags)
    {
        // Each getVector() call validates that parent before its location is used.
        Vector2D v = GeometryHelper.lineIntersection(points[0].getVector(),
                                               points[1].getVector(),
                                               points[2].getVector());
        ((PointObject) getOwner()).setVector(v);
    }

    @Override
    public IAnalytics analytics()
    {
        return new FunctionCall(3)
        {
            public Object compute() throws StopProcessingException
            {
                // Each argument that is set replaces one point with a Vector2D; arguments that are
                // not set use the parent's current location.
                Vector2D p1 = isArgumentSet(0) ? (Vector2D) get(0) : points[0].getVector();
                Vector2D p2 = isArgumentSet(1) ? (Vector2D) get(1) : points[1].getVector();
                Vector2D p3 = isArgumentSet(2) ? (Vector2D) get(2) : points[2].getVector();

                return GeometryHelper.lineIntersection(p1, p2, p3);
            }
        };
    }

    public boolean doesStrictlyDependsOn(ICanvasObject object)
    {
        for (IPointObject point : points)
        {
            // True for a parent itself or for anything a parent strictly depends on.
            if (point == object || point.doesStrictlyDependOn(object))
                return true;
        }
        return false;
    }

    public void visitParents(IHierarchyVisitor vs)
    {
        for (IPointObject point : points)
        {
            vs.visit(point);
        }
    }

    @Override
    public boolean isParentsValid()
    {
        boolean valid = true;
        for (IPointObject point : points)
        {
            // &= checks every point without stopping early; the result is true only if all three
            // are valid.
            valid &= point.isValid();
        }
        return valid;
    }

    @Override
    public Vector2D transferMovement(int parentIndex, Vector2D delta)
    {
        // Parent movement passes through unchanged.
        return delta;
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException
    {
        // if new parent is incompatible, most likely that exception will be thrown
        // in this method
        ICanvasObject oldParent = getParents().get(index);

        super.replaceParent(index, newParent);
        // toArray writes into the existing array because it has exactly as many slots as the
        // three-element parent list, so the field keeps the same array with the new parent in
        // place.
        getParents().toArray(points);

        ((PointObject) getOwner()).parentReplaced(oldParent, newParent);
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);
        StorageWriteNode child;

        child = data.createChild("first-point");
        child.put(points[0]);

        child = data.createChild("second-point");
        child.put(points[1]);

        child = data.createChild("thrid-point");
        child.put(points[2]);
    }
}
