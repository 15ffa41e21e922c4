/*
 * Keeps the ordered selection of canvas objects on a sheet and tells two kinds of listeners about
 * changes. Detailed listeners get one call for each object selected or unselected; change
 * listeners get at most one shared ChangeEvent for each operation that changed something. The
 * constructor registers it on the sheet's root frame, so an object removed from the frame also
 * leaves the selection. Most operations reject objects outside the sheet with
 * IllegalArgumentException, and the adding operations skip objects that ModelHelpers.isSelectable
 * refuses. Readers get a read-only view from list and getPersistentObjects.
 */
package rus.sketchpad.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.IDetailedSelectionListener;
import rus.sketchpad.global.IFrameListener;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.helpers.CLList;
import rus.sketchpad.helpers.DSLList;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;

class Selection implements ISelection, IFrameListener{
	/**
	 * Insertion order is kept; the add methods check contains before adding, so an object is not
	 * added twice.
	 */
	private final	List					selected =
		new ArrayList();
	private final	List	unmodifiableSelected =
		Collections.unmodifiableList(selected);
	private final	CLList					changeListeners =
		new CLList(5);
	private final	DSLList					selectionListeners =
		new DSLList(3);
	/**
	 * One event, with this selection as its source, is reused for every change notification.
	 */
	private final	ChangeEvent				changeEvent =
		new ChangeEvent(this);
	private final	Sheet					sheet;

	public Selection(Sheet sheet){
		this.sheet = sheet;

		sheet.getRootFrame().addFrameListener(this);
	}

	//*********************
	//ISelection operations
	public List list(){
		return unmodifiableSelected;
	}

	public List getPersistentObjects(){
		return unmodifiableSelected;
	}

	public boolean hasPersistentObjects(){
		return !selected.isEmpty();
	}

	public boolean contains(ICanvasObject object){
		if(object == null) throw new NullPointerException(
			"Can't select null object");

		return selected.contains(object);
	}

	public boolean add(ICanvasObject object){
		if(object == null) throw new NullPointerException(
			"Can't select null object");

		// The sheet check runs only for selectable objects, so an unselectable object outside the
		// sheet returns false instead of throwing.
		boolean	changed = false;

		//check for validity
		if(ModelHelpers.isSelectable(object, sheet)){
			if(!sheet.contains(object)) throw new IllegalArgumentException(
				"Can't select object not in sheet:" + object);

			if(!selected.contains(object)){
				selected.add(object);
				// The detailed listeners hear about the object before the change listeners get the
				// general event.
				selectionListeners.fireObjectSelected(object);

				changed = true;

				changeListeners.fireStateChange(changeEvent);
			}
		}

		return changed;
	}

	//replace current selection with 'object'
	//return true if something changed
	public boolean replaceWith(ICanvasObject object){
		if(object == null) throw new NullPointerException(
			"Can't select null object");

		//check for validity
		if(!sheet.contains(object)) throw new IllegalArgumentException(
			"Can't select object not in sheet:" + object);

		//check for validity
		if(ModelHelpers.isSelectable(object, sheet)){
			//check for changes
			if(selected.size()==1 && selected.contains(object)){
				//nothing changed
			}else{
				//clear selection
				for(Iterator	i = selected.iterator(); i.hasNext();){
					// Reached unless the selection is exactly [object]. For example, [A,B]
					// replaced with A unselects A and B, then reselects A, and returns true.
					ICanvasObject	selectedObject = (ICanvasObject)i.next();

					i.remove();

					selectionListeners.fireObjectUnselected(selectedObject);
				}

				///and select object
				selected.add(object);
				// Fires only after the old selection is fully cleared, so listeners see [object]
				// as the whole selection.
				selectionListeners.fireObjectSelected(object);

				changeListeners.fireStateChange(changeEvent);

				return true;
			}
		}

		// Also reached when the object is not selectable; the old selection is then left as it
		// was.
		return false;
	}

	//replace current selection with 'objects'
	//return true if something changed
	//only valid objects added to selection
	public boolean replaceWith(List objects){
		//check for validity
		if(!sheet.containsAll(objects)) throw new IllegalArgumentException(
			"Can't select objects not in sheet:" + objects);

		//check for changes
		if(this.selected.equals(objects))
			return false;
		else{
			//clear selection
			for(Iterator	i = selected.iterator(); i.hasNext();){
				// Reached whenever the lists differ by equals, which also compares order. For
				// example, [A,B] replaced with [B,A] unselects both, reselects B then A, and
				// returns true.
				ICanvasObject selectedObject = (ICanvasObject)i.next();

				i.remove();

				selectionListeners.fireObjectUnselected(selectedObject);
			}

			///and select
			for(Iterator i = objects.iterator(); i.hasNext();){
				ICanvasObject	object = (ICanvasObject)i.next();

				// Unselectable entries are dropped without error, so the new selection can be
				// shorter than the argument.
				if(ModelHelpers.isSelectable(object, sheet)){
					selected.add(object);
					selectionListeners.fireObjectSelected(object);
				}
			}

			// Fired even if no entry was selectable and the selection ends up empty.
			changeListeners.fireStateChange(changeEvent);

			return true;
		}
	}

	public boolean add(Collection objects){
		// An empty collection skips the sheet check; the loop does nothing and the method returns
		// false.
		if(sheet.containsAll(objects) || objects.isEmpty()){
			//select
			boolean	changed = false;

			for(Iterator i = objects.iterator(); i.hasNext();){
				ICanvasObject	object = (ICanvasObject)i.next();

				//check for validity and prevent double-selection
				if(!selected.contains(object) &&
					ModelHelpers.isSelectable(object, sheet)){
					// The contains check also skips repeats within the argument itself, e.g. [A,A]
					// adds A once.
					selected.add(object);
					selectionListeners.fireObjectSelected(object);

					changed = true;
				}
			}

			// One change event covers the whole batch, however many objects were added.
			if(changed) changeListeners.fireStateChange(changeEvent);

			return changed;
		}else
			throw new IllegalArgumentException(
				"Can't select objects not in sheet:" + objects);
	}

	public boolean remove(Collection objects){
		//check for validity
		if(sheet.containsAll(objects)){
			//remove
			boolean	changed = false;

			// Walks the selection rather than the argument, so argument objects that are not
			// selected are ignored.
			for(Iterator i = selected.iterator(); i.hasNext();){
				ICanvasObject	object = (ICanvasObject)i.next();

				if(objects.contains(object)){
					// Unlike the other methods, this fires before removal, so a listener still
					// finds the object in the list during the callback.
					selectionListeners.fireObjectUnselected(object);
					i.remove();

					changed = true;
				}
			}

			if(changed) changeListeners.fireStateChange(changeEvent);

			return changed;
		}else
			throw new IllegalArgumentException(
				"Can't select objects not in sheet:" + objects);
	}

	public boolean remove(ICanvasObject object){
		if(object == null) throw new NullPointerException(
			"Can't select null object");

		//check for validity
		if(sheet.contains(object)){
			//remove
			if(selected.remove(object)){
				// Fires only if the object was actually selected; a sheet object that was not
				// selected gives false with no events.
				selectionListeners.fireObjectUnselected(object);

				changeListeners.fireStateChange(changeEvent);

				return true;
			}
			return false;
		}else
			throw new IllegalArgumentException(
				"Can't unselect object not in sheet:" + object);
	}

	public boolean clear(){
		// There is no sheet check here; clearing an empty selection fires nothing and returns
		// false.
		boolean	notEmpty = !selected.isEmpty();

		for(Iterator i = selected.iterator(); i.hasNext();){
			ICanvasObject	object = (ICanvasObject)i.next();

			i.remove();

			selectionListeners.fireObjectUnselected(object);
		}

		if(notEmpty)
			changeListeners.fireStateChange(changeEvent);

		return notEmpty;
	}

	//*********************
	//change listener list
	public void addChangeListener(ChangeListener l){
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l){
		changeListeners.remove(l);
	}

	//***********************
	//selection listener list
	public void addSelectionListener(IDetailedSelectionListener l){
		selectionListeners.add(l);
	}

	public void removeSelectionListener(IDetailedSelectionListener l){
		selectionListeners.remove(l);
	}

	//******************
	//drawing operations
	public void objectAdded(ICanvasObject object, IFrameObject frame){
		//do nothing
	}

	public void objectRemoved(ICanvasObject object, IFrameObject frame){
		//check for selection
		boolean	changed = selected.remove(object);
		if(changed){
			selectionListeners.fireObjectUnselected(object);
			changeListeners.fireStateChange(changeEvent);
		}
	}

	public void objectUidChanged(ICanvasObject object, IFrameObject frame,
		String oldUID, String newUID){
		//ignore
	}

	public void objectChanged(ICanvasObject object, IFrameObject frame){
		//ignore
	}

	public void frameSizeChanged(IFrameObject frame){
		//ignore
	}
}
