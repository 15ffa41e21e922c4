package canvas;

import app.canvas.factory.BaseCanvasObject;
import richtext.RichText;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;

/**
 * Base of the geometric objects (points, lines, arcs, vectors, loci): a BaseCanvasObject that also
 * carries a user readable label. An empty label leaves the default "[Name n]" text.
 */
public abstract class CanvasObjectBase extends BaseCanvasObject
{
    private RichText label = RichText.EMPTY;

    protected CanvasObjectBase(ICanvasObjectFactory factory, String typeID, String name, String uid,
            RichText label, CanvasStyle style, CanvasView modelRestriction)
    {
        super(factory, typeID, name, uid, style, modelRestriction);
        this.label = (label != null) ? label : RichText.EMPTY;
    }

    protected CanvasObjectBase(ICanvasObjectFactory factory, String typeID, String name, StorageReadNode data)
            throws StorageException
    {
        super(factory, typeID, name, data);
        StorageReadNode labelNode = data.getChild("label");
        if (labelNode.getChild("text").hasValue())
        {
            this.label = RichText.load(labelNode);
        }
    }

    public RichText getLabel()
    {
        return label;
    }

    public void setLabel(RichText label)
    {
        this.label = (label != null) ? label : RichText.EMPTY;
        invalidate();
    }

    @Override
    public RichText toString(FormatType formatType)
    {
        if (label.isEmpty())
            return super.toString(formatType);
        return label;
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);
        if (!label.isEmpty())
            label.save(data.createChild("label"));
    }
}
