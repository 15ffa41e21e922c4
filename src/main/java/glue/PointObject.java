/*
 * A point object that stores one location. Its glue writes the location through setVector, and
 * readers get it through getVector, which validates first.
 */
package glue;

import canvas.CanvasObjectBase;
import richtext.RichText;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.PointStyle;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/points/PointObject.xml")
public final class PointObject extends CanvasObjectBase implements IPointObject
{
    /**
     * May be null; setVector marks the point invalid in that case.
     */
    private Vector2D location;

    public PointObject(PointObjectFactory factory, String name, Vector2D v, PointStyle style, CanvasView view)
    {
        super(factory, "point", "Point", name, RichText.EMPTY, style, view);
        location = v;
    }

    public PointObject(PointObjectFactory factory, StorageReadNode data) throws StorageException
    {
        super(factory, "point", "Point", data);

        StorageReadNode child = data.getChild("location");
        location = (Vector2D) child.getObject();
    }

    @Override
    public Vector2D getOrigin()
    {
        return getVector();
    }

    @HintedProperty(value = InvalidateableParts.MATH_PROPS)
    public void setVector(Vector2D v)
    {
        location = v;
        if (location == null)
        {
            markInvalid();
        }
        // MATH invalidation runs on every write, whether the new value is null or not.
        invalidate(InvalidationFlags.MATH);
    }

    public Vector2D getVector()
    {
        // validate() runs before the read, so callers see the location after any pending update.
        validate();
        return location;
    }

    @Override
    public void stickLabel(ILabelObject label, Vector2D position, double distance)
    {
        // The label gets a LabelOffsetGlue built from this point, the position and the distance.
        label.setGlue(new LabelOffsetGlue(this, position, distance));
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);

        StorageWriteNode child;

        child = data.createChild("location");
        // Writes the field directly instead of calling getVector(), so saving does not trigger
        // validate().
        child.put(location);
    }
}
