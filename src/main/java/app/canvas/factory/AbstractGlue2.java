package app.canvas.factory;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

/**
 * Provides useful methods for managing object's parents
 * Adds listeners on parent objects to invalidate myself when parent's state is changed
 */
public abstract class AbstractGlue2<T extends ICanvasObject> extends AbstractGlue<T> implements IObjectStateListener
{
    /**
     * Actual parent objects list.
     */
    protected final GlueParentList parents = new GlueParentList(5);
    /**
     * Live read-only view over parents, so callers of getParents see every later change but cannot
     * modify the list.
     */
    private final GlueParentList readOnlyParents = parents.readOnlyView();
    /**
     * Same list as parents.
     */
    protected final GlueParentList parentObjects = parents;
    private final boolean allowDuplicateParents;

    protected AbstractGlue2(String uid, boolean allowDuplicateParents)
    {
        super(uid);
        this.allowDuplicateParents = allowDuplicateParents;
    }
    
    protected AbstractGlue2(String uid)
    {
        // Constructors without the flag pass true, so the duplicate check in addParent and
        // substituteParent is on by default.
        this(uid, true);
    }
    
    protected AbstractGlue2(StorageReadNode node, String uid) throws StorageException
    {
        this(node, uid, true);
    }
    
    protected AbstractGlue2(StorageReadNode node, String uid, boolean allowDuplicateParents) throws StorageException
    {
        super(node, uid);
        this.allowDuplicateParents = allowDuplicateParents;
    }

    public GlueParentList getParents()
    {
        return readOnlyParents;
    }
    
    protected GlueParentList getParentsList()
    {
        return parents;
    }

    /** same as getParentsList() */
    protected GlueParentList getParentList()
    {
        return parents;
    }

    /** same as getParentsList() */
    protected GlueParentList parentList()
    {
        return parents;
    }

    /** same as addParent(ICanvasObject) */
    protected int registerParent(ICanvasObject parent)
    {
        return addParent(parent);
    }

    /** same as addParent(ICanvasObject) */
    protected int watchParent(ICanvasObject parent)
    {
        return addParent(parent);
    }

    /** same as getParents() */
    public GlueParentList getParentObjects()
    {
        return getParents();
    }

    /** same as replaceParent(int, ICanvasObject): the owner is not told */
    protected final ICanvasObject substituteParent(int index, ICanvasObject parent) throws SubstituteException
    {
        return replaceParent(index, parent);
    }

    /**
     * Replaces oldParent by newParent (same as substituteParent(ICanvasObject, ICanvasObject)).
     * @return whether the replacement was done
     */
    protected boolean canReplace(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException
    {
        return substituteParent(oldParent, newParent);
    }

    /** same as substituteParent(ICanvasObject, ICanvasObject) */
    protected boolean replaceParent(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException
    {
        return substituteParent(oldParent, newParent);
    }

    /**
     * @return whether oldParent is a parent that newParent may replace: newParent is of the
     *         parent type of that slot and, when duplicates are checked, not a parent already
     */
    protected boolean canSubstitute(ICanvasObject oldParent, ICanvasObject newParent)
    {
        int index = parents.indexOf(oldParent);
        if(index<0 || newParent==null) return false;
        if(oldParent==newParent) return true;
        if(allowDuplicateParents && parents.contains(newParent)) return false;
        return getParentType(index).isInstance(newParent);
    }
    
    /**
     * Adds parent to this object's parents.
     * Additionally adds a listener on the parent when the owner is attached.
     * @return index of newly added parent
     */
    protected int addParent(ICanvasObject parent)
    {
        // The duplicate check runs only when allowDuplicateParents is true; with false, the same
        // parent may be added more than once.
        if(allowDuplicateParents && parents.contains(parent))
        {
            throw new IllegalArgumentException(ResourceHelper.formatMessage("error.dublicate-parents", parent));
        }
        parents.add(parent);
        // A listener is registered only while the owner is attached; a detached glue gets its
        // listeners later from attach through addParentListeners. Null parents take a slot but get
        // no listener.
        if(parent!=null && getOwner()!=null && getOwner().isAttached())
        {
            parent.addStateChangeListener(this);
        }
        // The index is the new last slot, e.g. 2 after adding to a list of two parents.
        return parents.size()-1;
    }
    
    /** same as detachParents() */
    protected void clearParents()
    {
        detachParents();
    }

    protected void detachParents()
    {
        // Removes each listener before dropping the entry, so a detached parent no longer
        // invalidates this glue; the list ends empty.
        for(Iterator it=parents.iterator(); it.hasNext(); )
        {
            ICanvasObject obj = (ICanvasObject)it.next();
            if(obj!=null)
            {
                obj.removeStateChangeListener(this);
            }
            it.remove();
        }
    }

    /**
     * Substitutes oldParent with newParent in the parents list.
     * @return whether substitution was done
     */
    protected boolean substituteParent(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException
    {
        // The identity check comes first, so substituting a parent with itself is a no-op and is
        // not reported as a duplicate.
        if ( oldParent == newParent) return false;
        int index = parents.indexOf(oldParent);
        if(index<0) return false;
        int newIndex = parents.indexOf(newParent);
        // Only the first occurrence of oldParent is replaced; the duplicate check is skipped when
        // allowDuplicateParents is false.
        if(allowDuplicateParents && newIndex>=0)
        {
            String newParentName = newParent.toString(FormatType.STRICT_PLAIN).getText();
            String thisName = getOwner().toString(FormatType.STRICT_PLAIN).getText();
            throw new SubstituteException(ResourceHelper.formatMessage("error.substitute.same-parents", newParentName, thisName));
        }
        
        // The type check runs before the list is modified, so a rejected newParent leaves parents
        // and listeners unchanged.
        Class parentType = getParentType(index);
        if ( !parentType.isInstance(newParent) )
        {
            throw new SubstituteException(getOwner(), oldParent, newParent);
        }
        
        parents.set(index, newParent);
        
        // The listener moves after the list update even when the owner is detached, unlike
        // addParent.
        oldParent.removeStateChangeListener(this);
        newParent.addStateChangeListener(this);
        return true;
    }
    
    /**
     * Replaces the parent at the given index and notifies the owner.
     * A parent that is already present can't be set again.
     * @param index index of parent to set
     * @param parent New parent to set
     */
    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException
    {
        // Reading the old parent first throws IndexOutOfBoundsException for a bad index before any
        // other check runs.
        ICanvasObject oldParent = parents.get(index);
        // Any existing occurrence is rejected, including parent already being at index and
        // regardless of allowDuplicateParents.
        if(parents.indexOf(parent)>=0)
        {
            String newParentName = parent.toString(FormatType.STRICT_PLAIN).getText();
            String thisName = getOwner().toString(FormatType.STRICT_PLAIN).getText();
            throw new SubstituteException(ResourceHelper.formatMessage("error.substitute.same-parents", newParentName, thisName));
        }
        replaceParent(index, parent);
        // The owner is told only after the replacement succeeded; a SubstituteException from
        // replaceParent skips this call.
        getOwner().parentReplaced(oldParent, parent);
    }
    
    /**
     * Allows to directly set new parent at specified index in parents list.
     * Moves the state change listener from the old parent to the new one.
     * @return the previous parent at that index
     */
    protected final ICanvasObject replaceParentAt(int index, ICanvasObject parent) throws SubstituteException
    {
        return replaceParent(index, parent);
    }

    /** same as replaceParent(int, ICanvasObject): the owner is not told */
    protected final ICanvasObject setParentAt(int index, ICanvasObject parent) throws SubstituteException
    {
        return replaceParent(index, parent);
    }

    /** same as replaceParentAt(int, ICanvasObject) */
    protected final ICanvasObject replaceParent(int index, ICanvasObject parent) throws SubstituteException
    {
        // Only the upper bound is checked here; a negative index fails later in parents.get.
        if (index >= parents.size())
            throw new SubstituteException("Index is out of bounds:" + index + ">=" + parents.size());
        ICanvasObject oldParent = parents.get(index);
        // Setting the same object returns early and leaves its listener in place, so it is never
        // registered twice.
        if (oldParent==parent) return oldParent;
        Class parentType = getParentType(index);
        // Null is allowed in any slot whatever the parent type; it just clears that slot's
        // listener.
        if ( !parentType.isInstance(parent) && parent!=null)
        {
            throw new SubstituteException(getOwner(), oldParent, parent);
        }
        // Replace parent in array
        parents.set(index, parent);
        // Replace parents' listeners
        if(oldParent!=null) oldParent.removeStateChangeListener(this);
        if(parent!=null) parent.addStateChangeListener(this);
        return oldParent;
    }


// IObjectStateListener implementation
    public void objectUidChanged(ICanvasObject canvasobject, String oldUid, String newUid)
    {
        invalidateDefault();
    }

    public void objectUidChanging(ICanvasObject canvasobject, String oldUid, String newUid)
        throws PropertyVetoException
    {
        // do nothing
    }

    public void hierarchyChanged(ICanvasObject canvasobject, ICanvasObject newParent, ICanvasObject newChild)
    {
        invalidateDefault();
    }

    public void hierarchyChanged(ICanvasObject widget) 
    {
        invalidateDefault();
    }

    public void objectChanged(ICanvasObject obj, InvalidationFlags flags)
    {
        // Any change in a parent invalidates only the MATH part, whatever flags the parent
        // reported.
        invalidate(InvalidationFlags.MATH);
    }


    // Listeners-related methods
    /**
     * Called by attach; subclasses add their own listeners here.
     */
    protected void addListeners()
    {
        addParentListeners();
    }

    /**
     * Called by detach; subclasses remove their own listeners here.
     */
    protected void removeListeners()
    {
        removeParentListeners();
    }

    protected void removeParentListeners()
    {
        for(Iterator it=parents.iterator(); it.hasNext();)
        {
            ICanvasObject canvasobject = (ICanvasObject)it.next();
            if ( canvasobject != null )
            {
                canvasobject.removeStateChangeListener(this);
            }
        }
    }
    protected void addParentListeners()
    {
        for(Iterator it=parents.iterator(); it.hasNext();)
        {
            ICanvasObject canvasobject = (ICanvasObject)it.next();
            if(canvasobject!=null) 
            {
            	canvasobject.addStateChangeListener(this);
            }
        }
    }
    
    
    //////////////////////////////////
    ///Detachable methods overriding
    @Override
    public void attach(T owner)
    {
        super.attach(owner);
        // Listeners are added after super.attach so the owner is set before parents start sending
        // events.
        addListeners();
    }
	

    @Override
	public void detach()
    {
        super.detach();
    	// super.detach runs first, then listeners are removed; the parents themselves stay in the
    	// list.
    	removeListeners();
    }
}
