/*
 * Base for glue objects that hang off one owning canvas object. attach and detach set or clear the
 * owner, and every change-notification helper funnels into invalidate(flags), which forwards to
 * the owner only while one is attached. The defaults describe a glue with no parents, nothing to
 * save and no analytics, and subclasses override what they need.
 */
package app.canvas.factory;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public abstract class AbstractGlue<T extends ICanvasObject> implements IGlue<T>
{
    protected final String typeId;
    /**
     * Owner set by attach and cleared by detach. It is null while unattached, and invalidations
     * are then dropped.
     */
    private T object;

    protected AbstractGlue(String typeId)
    {
        this.typeId=typeId;
    }

    /**
     * The storage node is not read here, so subclasses restore their own state from it.
     */
    protected AbstractGlue(StorageReadNode node, String typeId)
    {
        this.typeId=typeId;
    }

    public final String getTypeID()
    {
        return typeId;
    }

    public T getOwner()
    {
        return object;
    }

    public void attach(T object)
    {
        this.object=object;
    }

    public void detach()
    {
        this.object=null;
    }

    public boolean isMovable()
    {
        // Movability comes from the runtime type alone: a glue is movable exactly when its class
        // also implements IMovableGlue.
        return this instanceof IMovableGlue;
    }

    public void setParent(int index, ICanvasObject parent) throws SubstituteException
    {
        // This base has zero parent slots, so every index is rejected and subclasses with parents
        // must override.
        throw new SubstituteException("Index out of bounds:" + index + " but 0 available");
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        //do nothing
    }

	protected void invalidateDefault()
	{
		invalidate(InvalidationFlags.ALL);
	}

	/** same as invalidateDefault() */
	protected void invalidate()
	{
		invalidateDefault();
	}

	/** Tells the owner that this glue's data changed (same as invalidateDefault). */
	protected void fireChanged()
	{
		invalidateDefault();
	}

	/** same as fireChanged() */
	protected void markChanged()
	{
		fireChanged();
	}

	/**
	 * Tells the owner that this glue's settings changed without invalidating its math, so it may be
	 * called while the owner validates.
	 */
	protected void notifyChanged()
	{
		invalidate(InvalidationFlags.PRESENTATION);
	}

	/** same as invalidate(InvalidationFlags) */
	protected void markInvalid(InvalidationFlags flags)
	{
		invalidate(flags);
	}

    protected void invalidate(InvalidationFlags flags)
    {
        if(object!=null)
        {
            object.invalidate(flags);
        }
    }

    public IAnalytics analytics()
    {
        throw new UnsupportedOperationException("Analytics not implemented yet for "+this);
    }

    /**
     * Shallow copy through Object.clone, so the copy shares typeId and the current owner
     * reference. A CloneNotSupportedException is rethrown as an Error.
     */
    public IGlue clone()
    {
        try
        {
            return (IGlue)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            throw new Error(e);
        }
    }
}
