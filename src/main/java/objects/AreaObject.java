package objects;

import java.awt.geom.Area;

import canvas.CanvasObjectBase;
import richtext.RichText;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;

/**
 * A filled area whose shape is computed by its glue (setArea) and read back, validated, by area().
 * The shape itself is not stored: the glue computes it again after loading.
 */
public abstract class AreaObject extends CanvasObjectBase implements IAreaObject
{
    /**
     * Transient and set by no constructor, so it is null after creation or loading until the glue
     * calls setArea.
     */
    private transient Area area;

    protected AreaObject(ICanvasObjectFactory factory, String typeID, String name, String uid, RichText label,
            CanvasStyle style, CanvasView modelRestriction)
    {
        super(factory, typeID, name, uid, label, style, modelRestriction);
    }

    protected AreaObject(ICanvasObjectFactory factory, String typeID, String name, StorageReadNode data)
            throws StorageException
    {
        super(factory, typeID, name, data);
    }

    /**
     * Stores the area computed by the glue and invalidates the object so views redraw it.
     */
    public void setArea(Area area)
    {
        this.area = area;
        invalidate();
    }

    public Area area()
    {
        // The object is validated before the field is read. The result may still be null if
        // setArea has not run yet.
        validate();
        return area;
    }
}
