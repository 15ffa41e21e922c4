/*
 * Keeps the ordered list of selected canvas objects for one sheet and tells two listener groups
 * about edits. Detailed listeners get one selected or unselected call per object, and change
 * listeners get one shared event per edit that altered the list. The selection registers itself on
 * the sheet's root frame when built, so objects removed from the frame also leave the selection.
 * An object must belong to the sheet and pass ModelHelpers.isSelectable to be stored.
 */
package app.canvas.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.SelectionListeners;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameListener;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;

class Selection implements ISelection, IFrameListener
{
	private final List selectedObjects=new ArrayList();
	/**
	 * Read-only live view handed out by list(), so callers see updates but cannot edit the list
	 * through it.
	 */
	private final List selectionView=Collections.unmodifiableList(selectedObjects);
	private final ChangeListenerList changeListeners=new ChangeListenerList(5);
	private final SelectionListeners selectionListeners=new SelectionListeners(3);
	/**
	 * One event instance is reused for every change notification.
	 */
	private final ChangeEvent changeEvent=new ChangeEvent(this);
	private final Sheet sheet;

	public Selection(Sheet sheet)
	{
		this.sheet=sheet;
		// Requires the sheet's root frame to exist already, so the sheet must create its root
		// frame before building this.
		sheet.getRootFrame().addFrameListener(this);
	}

	public List list()
	{
		return selectionView;
	}

	public boolean empty()
	{
		return selectedObjects.isEmpty();
	}

	public boolean contains(ICanvasObject object)
	{
		if(object==null)
		{
			throw new NullPointerException("Can't select null object");
		}
		return selectedObjects.contains(object);
	}

	public boolean add(ICanvasObject object)
	{
		if(object==null)
		{
			throw new NullPointerException("Can't select null object");
		}
		else if(!ModelHelpers.isSelectable(object, sheet))
		{
			return false;
		}
		else if(!sheet.contains(object))
		{
			throw new IllegalArgumentException("Can't select object not in sheet:" + object);
		}
		else if(!selectedObjects.contains(object))
		{
			selectedObjects.add(object);
			selectionListeners.fireSelected(object);
			changeListeners.fireStateChanged(changeEvent);
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean replaceWith(ICanvasObject object)
	{
		if(object==null)
		{
			throw new NullPointerException("Can't select null object");
		}
		else if(!sheet.contains(object))
		{
			throw new IllegalArgumentException("Can't select object not in sheet:" + object);
		}
		else if((selectedObjects.size()==1) && selectedObjects.contains(object))
		{
			return false;
		}
		else
		{
			// Every current object is removed and reported unselected before the new one is
			// considered. If the new object is not selectable, the selection ends empty, but the
			// change event still fires and true is returned.
			for(Iterator iterator=selectedObjects.iterator(); iterator.hasNext();)
			{
				ICanvasObject object1=(ICanvasObject)iterator.next();
				iterator.remove();
				selectionListeners.fireUnselected(object1);
			}
			if(ModelHelpers.isSelectable(object, sheet))
			{
				selectedObjects.add(object);
				selectionListeners.fireSelected(object);
			}
			changeListeners.fireStateChanged(changeEvent);
			return true;
		}
	}

	public boolean replaceWith(List objects)
	{
		if(!sheet.containsAll(objects))
		{
			throw new IllegalArgumentException("Can't select objects not in sheet:" + objects);
		}
		else if(selectedObjects.equals(objects))
		{
			return false;
		}
		else
		{
			for(Iterator iterator=selectedObjects.iterator(); iterator.hasNext();)
			{
				ICanvasObject object=(ICanvasObject)iterator.next();
				iterator.remove();
				selectionListeners.fireUnselected(object);
			}
			for(Iterator iterator1=objects.iterator(); iterator1.hasNext();)
			{
				ICanvasObject object1=(ICanvasObject)iterator1.next();
				if(ModelHelpers.isSelectable(object1, sheet))
				{
					selectedObjects.add(object1);
					selectionListeners.fireSelected(object1);
				}
			}
			changeListeners.fireStateChanged(changeEvent);
			return true;
		}
	}

	public boolean add(Collection objects)
	{
		// Membership is checked up front, so a bad collection throws before anything is selected.
		// Already selected or unselectable entries are skipped, and the change event fires once,
		// only if at least one entry was added.
		if(!sheet.containsAll(objects)&&!objects.isEmpty())
		{
			throw new IllegalArgumentException("Can't select objects not in sheet:" + objects);
		}
		boolean flag=false;
		for(Iterator iterator=objects.iterator(); iterator.hasNext();)
		{
			ICanvasObject object=(ICanvasObject)iterator.next();
			if(!selectedObjects.contains(object) && ModelHelpers.isSelectable(object, sheet))
			{
				selectedObjects.add(object);
				selectionListeners.fireSelected(object);
				flag=true;
			}
		}
		if(flag)
		{
			changeListeners.fireStateChanged(changeEvent);
		}
		return flag;
	}

	public boolean remove(Collection objects)
	{
		if(!sheet.containsAll(objects))
		{
			throw new IllegalArgumentException("Can't select objects not in sheet:" + objects);
		}
		boolean flag=false;
		// Walks the current selection rather than the argument, so entries that are not selected
		// are ignored. Listeners hear unselected before the entry leaves the list.
		for(Iterator iterator=selectedObjects.iterator(); iterator.hasNext();)
		{
			ICanvasObject object=(ICanvasObject)iterator.next();
			if(objects.contains(object))
			{
				selectionListeners.fireUnselected(object);
				iterator.remove();
				flag=true;
			}
		}
		if(flag)
		{
			changeListeners.fireStateChanged(changeEvent);
		}
		return flag;
	}

	public boolean remove(ICanvasObject object)
	{
		if(object==null)
		{
			throw new NullPointerException("Can't select null object");
		}
		else if(!sheet.contains(object))
		{
			throw new IllegalArgumentException("Can't unselect object not in sheet:" + object);
		}
		boolean flag=selectedObjects.remove(object);
		if(flag)
		{
			selectionListeners.fireUnselected(object);
			changeListeners.fireStateChanged(changeEvent);
		}
		return flag;
	}

	public boolean clear()
	{
		// flag is true when nothing was selected. In that case no event fires and false is
		// returned; otherwise true is returned after one change event.
		boolean flag=selectedObjects.isEmpty();
		for(Iterator iterator=selectedObjects.iterator(); iterator.hasNext();)
		{
			ICanvasObject object=(ICanvasObject)iterator.next();
			iterator.remove();
			selectionListeners.fireUnselected(object);
		}
		if(!flag)
		{
			changeListeners.fireStateChanged(changeEvent);
		}
		return !flag;
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.addListener(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		changeListeners.removeListener(listener);
	}

	public void addSelectionListener(IDetailedSelectionListener listener)
	{
		selectionListeners.addListener(listener);
	}

	public void removeSelectionListener(IDetailedSelectionListener listener)
	{
		selectionListeners.removeListener(listener);
	}

	public void childAdded(ICanvasObject child, IFrameObject parent)
	{
	}

	/**
	 * Keeps the selection in step with the frame tree: a removed child is dropped here without the
	 * sheet-membership check that the public remove makes.
	 */
	public void childRemoved(ICanvasObject child, IFrameObject parent)
	{
		if(selectedObjects.remove(child))
		{
			selectionListeners.fireUnselected(child);
			changeListeners.fireStateChanged(changeEvent);
		}
	}

	public void childUidChanged(ICanvasObject object, IFrameObject parent, String oldUid, String newUid)
	{
	}

	@Override
	public void childUpdated(ICanvasObject object, IFrameObject parent)
	{
	}
}
