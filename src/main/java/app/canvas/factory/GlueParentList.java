package app.canvas.factory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import rus.sketchpad.model.ICanvasObject;

/**
 * The parents of a glue. A plain (non-generic) list type, so that glues extending the raw glue
 * base classes still get ICanvasObject elements from get().
 */
public class GlueParentList extends AbstractList<ICanvasObject> implements RandomAccess
{
    /**
     * Shared between a list and its read-only views, so a view shows later changes made through
     * the list.
     */
    private final List<ICanvasObject> items;
    private final boolean readOnly;

    public GlueParentList(int capacity)
    {
        this(new ArrayList<ICanvasObject>(capacity), false);
    }

    private GlueParentList(List<ICanvasObject> items, boolean readOnly)
    {
        this.items = items;
        this.readOnly = readOnly;
    }

    /**
     * @return a live view over this list that refuses every change
     */
    public GlueParentList readOnlyView()
    {
        return new GlueParentList(items, true);
    }

    /**
     * AbstractList sends add(e), clear() and the iterator's remove through the index methods
     * below, so the read-only check covers them too.
     */
    @Override
    public ICanvasObject get(int index)
    {
        return items.get(index);
    }

    @Override
    public int size()
    {
        return items.size();
    }

    @Override
    public ICanvasObject set(int index, ICanvasObject element)
    {
        checkWritable();
        return items.set(index, element);
    }

    @Override
    public void add(int index, ICanvasObject element)
    {
        checkWritable();
        items.add(index, element);
    }

    @Override
    public ICanvasObject remove(int index)
    {
        checkWritable();
        return items.remove(index);
    }

    private void checkWritable()
    {
        if (readOnly)
            throw new UnsupportedOperationException("The parents list is read-only");
    }
}
