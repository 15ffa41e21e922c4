package canvas;

import app.canvas.factory.BaseCanvasObject;
import richtext.RichText;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;

/**
 * Base of the geometric objects (points, lines, arcs, vectors, loci): a BaseCanvasObject that also
 * carries a user readable label (ILabelable), stored with the object.
 */
public abstract class CanvasObjectBase extends BaseCanvasObject
{
    /**
     * The label-taking constructor and setLabel store RichText.EMPTY in place of null.
     */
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
        // Reads the "label" child that save writes after the base data.
        this.label = RichText.load(data.getChild("label"));
    }

    public RichText getLabel()
    {
        validate();
        return label;
    }

    /**
     * Equal labels do nothing. A change notifies presentation dependents, such as attached label
     * glues.
     */
    public void setLabel(RichText label)
    {
        // Null means no label and is stored as EMPTY, so clearing an unlabelled object changes
        // nothing and notifies no one.
        if (label == null)
            label = RichText.EMPTY;
        if (!IoUtils.nullSafeEquals(this.label, label))
        {
            this.label = label;
            // The object itself is invalidated before its presentation dependents are told.
            invalidate();
            getDependencyTracker().propagateInvalidation(DependencyType.PRESENTATION, (Object) null);
        }
    }

    /**
     * A labelled object is shown by its label in rich text (formulas, menus); the strict plain form
     * and unlabelled objects keep the uid-based name.
     */
    @Override
    public RichText toString(FormatType formatType)
    {
        RichText label = getLabel();
        // An empty label falls back to the base form, so clearing the label brings back the
        // uid-based name.
        if (FormatType.RICH_TEXT == formatType && label != null && !label.isEmpty())
            return label;
        return super.toString(formatType);
    }

    @Override
    public void save(StorageWriteNode data) throws StorageException
    {
        super.save(data);
        // Written after the base data, matching the reading constructor, which reads the base node
        // first.
        data.createChild("label").put(label);
    }
}
