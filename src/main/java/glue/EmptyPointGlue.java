/*
 * Glue for a free point: the owner's own stored location is the position, and nothing is
 * recomputed. validate only marks the owner invalid when it has no location. The setters and move
 * write straight into the owner, and allowMovement decides whether dragging may move it.
 */
package glue;

import app.canvas.factory.GlueBase;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/points/EmptyPointGlue.xml")
public class EmptyPointGlue extends GlueBase
{
    /**
     * When false, isMovable and canMoveByOwn report false and spread passes no movement on; move
     * itself still applies any delta it is given.
     */
    private boolean allowMovement = true;

    public EmptyPointGlue()
    {
        this(true);
    }

    public EmptyPointGlue(boolean allowMovement)
    {
        super("point-glue:empty");
        this.allowMovement = allowMovement;
    }

    public EmptyPointGlue(StorageReadNode data) throws StorageException
    {
        super(data, "point-glue:empty");

        StorageReadNode child = data.getChild("allow-movement");
        // Defaults to true when the key is missing.
        allowMovement = child.getBooleanOrDefault(allowMovement);
    }

    @Override
    public void validate(InvalidationFlags flags)
    {
        PointObject owner = (PointObject) getOwner();
        if (owner.getVector() == null)
        {
            owner.markInvalid();
        }
    }

    public double getX()
    {
        // Requires the owner to have a location; getVector validates the owner before returning
        // it.
        return ((PointObject) getOwner()).getVector().x;
    }

    public double getY()
    {
        return ((PointObject) getOwner()).getVector().y;
    }

    public boolean isMovable()
    {
        return allowMovement;
    }

    public boolean isAllowMovement()
    {
        return allowMovement;
    }

    public void setAllowMovement(boolean allowMovement)
    {
        this.allowMovement = allowMovement;
        markChanged();
    }

    public void setX(double x)
    {
        PointObject owner = (PointObject) getOwner();
        // Replaces only x and keeps y; the owner must already have a location.
        owner.setVector(new Vector2D(x, owner.getVector().y));
    }

    public void setY(double y)
    {
        PointObject owner = (PointObject) getOwner();
        owner.setVector(new Vector2D(owner.getVector().x, y));
    }

    @Override
    public Vector2D move(Vector2D delta)
    {
        PointObject owner = (PointObject) getOwner();
        // Translates by the whole delta and returns it, reporting all of it as used.
        owner.setVector(owner.getVector().translate(delta));
        return delta;
    }

    @Override
    public IAnalytics analytics()
    {
        return new FunctionCall(0)
        {
            public Vector2D compute()
            {
                // No arguments: the value is the owner's current location.
                return ((PointObject) EmptyPointGlue.this.getOwner()).getVector();
            }
        };
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);
        StorageWriteNode child = data.createChild("allow-movement");
        child.setBoolean(allowMovement);
    }

    @Override
    public boolean canMoveByOwn(ICanvasObject owner, Vector2D delta)
    {
        return allowMovement;
    }

    @Override
    public Vector2D spread(ICanvasObject owner, Vector2D delta, Vector2D[] changeOnSet)
    {
        // A locked point passes on Vector2D.ZERO, so its position does not change.
        if (allowMovement)
            return delta;
        else
            return Vector2D.ZERO;
    }
}
