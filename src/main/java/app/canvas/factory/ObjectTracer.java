/*
 * Keeps the ordered set of objects from a sheet that are currently traced, and tells
 * ChangeListeners whenever that set actually changes. The mutators check the sheet first (clear
 * excepted), never create duplicates, and fire the one shared ChangeEvent only if something was
 * added or removed. The tracer also listens to the sheet's root frame so that removals reported
 * there drop the affected object from the traced set.
 */
package app.canvas.factory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.ITracer;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;

class ObjectTracer implements ITracer, IFrameListener
{
    /**
     * Backing list; treated as a set, since every add checks contains first, and read by callers
     * only through readOnlyTraced, a live unmodifiable view.
     */
    private final List objects = new ArrayList();
    private final List readOnlyTraced = Collections.unmodifiableList(objects);
    private final ChangeListenerList changeListeners = new ChangeListenerList(5);
    /**
     * One event reused for every notification; its source is always this tracer.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    
    private final Sheet sheet;
    
    public ObjectTracer(Sheet sheet)
    {
        this.sheet = sheet;
        // Registered at construction so frame removals can update the traced set.
        sheet.getRootFrame().addFrameListener(this);
    }

    public Collection all()
    {
        return readOnlyTraced;
    }

    public boolean contains(ICanvasObject obj)
    {
        if ( obj == null )
            throw new NullPointerException("Can't trace null object");
        return objects.contains(obj);
    }

    public Rectangle2D getBounds()
    {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public boolean add(ICanvasObject obj)
    {
        if ( obj == null )
            throw new NullPointerException("Can't trace null object");
        if ( !sheet.contains(obj) )
            throw new IllegalArgumentException("Can't trace object not in sheet:" + obj);
        if ( !objects.contains(obj) )
        {
            objects.add(obj);
            changeListeners.fireStateChanged(changeEvent);
            return true;
        }
        return false;
    }

    public boolean add(Collection objects)
    {
        // The whole collection is validated before any change, so one foreign object rejects the
        // call with nothing added.
        if ( !sheet.containsAll(objects) )
            throw new IllegalArgumentException("Can't trace objects not in sheet:" + objects);
        boolean addedAny = false;
        for ( Iterator iter = objects.iterator(); iter.hasNext(); )
        {
            ICanvasObject obj = (ICanvasObject)iter.next();
            // Checking the growing list each time also collapses repeats within the argument;
            // listeners get one event for the batch, not one per object.
            if ( !this.objects.contains(obj) )
            {
                this.objects.add(obj);
                addedAny = true;
            }
        }
        if ( addedAny )
        {
            changeListeners.fireStateChanged(changeEvent);
        }
        return addedAny;
    }

    public boolean remove(Collection objects)
    {
        if ( !sheet.containsAll(objects) )
            throw new IllegalArgumentException("Can't trace objects not in sheet:" + objects);
        // removeAll reports true if at least one element was removed, which is what decides
        // whether to notify.
        boolean ret = this.objects.removeAll(objects);
        if ( ret )
            changeListeners.fireStateChanged(changeEvent);
        return ret;
    }

    public boolean remove(ICanvasObject obj)
    {
        if ( obj == null )
            throw new NullPointerException("Can't trace null object");
        if ( !sheet.contains(obj) )
            throw new IllegalArgumentException("Can't un-trace object not in sheet:" + obj);
        boolean ret = objects.remove(obj);
        if ( ret )
            changeListeners.fireStateChanged(changeEvent);
        return ret;
    }

    public boolean clear()
    {
        // Captured before clearing so clearing an empty tracer returns false and fires nothing.
        boolean nonEmpty = !objects.isEmpty();
        objects.clear();
        if ( nonEmpty )
            changeListeners.fireStateChanged(changeEvent);
        return nonEmpty;
        
    }

    public void addChangeListener(ChangeListener l)
    {
        changeListeners.addListener(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        changeListeners.removeListener(l);
    }

    public void frameObjectAdded(ICanvasObject objectWhereAdded, IFrameObject addedObject)
    {
        // Ignore...
    }

    public void frameObjectRemoved(ICanvasObject objectWhereAdded, IFrameObject removedObject)
    {
        // Fires only when that object was traced, matching the other mutators.
        if ( objects.remove(objectWhereAdded) )
            changeListeners.fireStateChanged(changeEvent);
    }

    public void frameObjectChanged(ICanvasObject objectWhereAdded, IFrameObject addedObject)
    {
        // Ignore...
    }

    public void frameObjectUidChanged(ICanvasObject objectWhereAdded, IFrameObject namedObject, String oldUid,
                                      String newUid)
    {
        // Ignore...
    }
}
