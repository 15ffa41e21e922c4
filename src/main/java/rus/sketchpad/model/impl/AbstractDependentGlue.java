/*
 * Keeps an ordered list of parent canvas objects that a glue depends on, and registers itself as a
 * state listener on each parent so that most parent notifications invalidate the controlled
 * object. addParent, removeParent, clearParents and replaceParent keep list membership and
 * listener registration in step. attach and detach add or drop those registrations around the
 * controlled-object link held by the base class. Subclasses work on the list through protected
 * members, while outside callers get only a read-only view.
 */
package rus.sketchpad.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.storage.StorageReadNode;

public abstract class AbstractDependentGlue extends AbstractGlue
	implements IObjectStateListener{
	/**
	 * Position matters: replaceParent asks getParentType for the type required at a given index,
	 * so a replacement keeps the old parent's slot. The capacity of 5 is only a sizing hint.
	 */
	protected final List		/*ICanvasObject*/	parents =
		new ArrayList(5);
	/**
	 * A live view backed by parents, so it shows later changes without copying and rejects writes
	 * from callers.
	 */
	private final List	/*ICanvasObject*/	unmodifiableParents =
		Collections.unmodifiableList(parents);

	protected AbstractDependentGlue(String typeID){
		super(typeID);
	}

	protected AbstractDependentGlue(StorageReadNode node, String typeID){
		super(node, typeID);
	}

	//*******************
	//parents operations
	public List getParents(){
		return unmodifiableParents;
	}

	protected List getParentsInternal(){
		return parents;
	}

	/**
	 * Duplicates are rejected by equals, so each parent appears once in the list and is registered
	 * once as a listener.
	 */
	protected void addParent(ICanvasObject parent){
		if(parents.contains(parent))
			throw new IllegalArgumentException(
				"Duplicate parents! Such parent is already exist:" + parent);

		parents.add(parent);
		parent.addStateChangeListener(this);
	}

	protected void removeParent(ICanvasObject parent){
		if(!parents.contains(parent))
			throw new IllegalArgumentException(
				"Can't remove parent what is not in list:" + parent);

		// List.remove(Object) drops the first equal element, which is the only one given the
		// no-duplicate rule in addParent.
		parents.remove(parent);
		parent.removeStateChangeListener(this);
	}

	protected void clearParents(){
		// Unregisters and removes through the iterator, so the list can shrink during the walk
		// without a ConcurrentModificationException.
		for(Iterator i = parents.iterator(); i.hasNext();){
			((ICanvasObject)i.next()).removeStateChangeListener(this);
			i.remove();
		}
	}

	//substitute only one parent, return true if something changed
	protected boolean replaceParent(ICanvasObject oldParent,
		ICanvasObject newParent){
		//quick check
		if(oldParent == newParent) return false;

		//check that oldParent is in our parents
		int oldIndex = parents.indexOf(oldParent);
		// An unknown oldParent is not an error here, unlike in removeParent; the call simply
		// reports that nothing changed.
		if(oldIndex<0) return false;

		//check that newParent isn't in our parents
		int newIndex = parents.indexOf(newParent);
		// Putting in a parent that is already present would break the no-duplicate rule, so it
		// fails before anything is modified.
		if(newIndex>=0)
			throw new SubstituteException(
				SketchpadResources.formatMessage("error.substitute.same-parents",
					newParent, Integer.valueOf(newIndex)));

		//check for type compatibility
		Class	requiredType =
			getParentType(oldIndex);

		// The slot's required type comes from getParentType. If newParent is not an instance of
		// it, the method throws and leaves the list and listeners untouched.
		if(!requiredType.isInstance(newParent))
			throw new SubstituteException(getControlledObject(), oldParent,
				newParent);

		//all ok, so replace parents
		parents.set(oldIndex, newParent);

		// Listeners are swapped only after the list update, once all checks have passed.
		oldParent.removeStateChangeListener(this);
		newParent.addStateChangeListener(this);

		return true;
	}

	//**********************
	//state change listeners
	public void	objectUidChanged(ICanvasObject object,
		String oldUID, String newUID){
		//invalidate controlled object
		getControlledObject().invalidate();
	}

	/**
	 * Nothing to do before the change; the invalidation happens in objectUidChanged.
	 */
	public void	objectUidChanging(ICanvasObject object,
		String oldUID, String newUID){
	}

	public void	hierarchyChanged(ICanvasObject object, ICanvasObject oldParent, ICanvasObject newParent){
		//invalidate controlled object
		getControlledObject().invalidate();
	}

	public void	hierarchyChanged(ICanvasObject object){
		//invalidate controlled object
		getControlledObject().invalidate();
	}

	public void	objectChanged(ICanvasObject object){
		//invalidate controlled object
		getControlledObject().invalidate();
	}

	/** the listener call of the current version; the flags are not needed here */
	public void	objectChanged(ICanvasObject object, InvalidationFlags flags){
		// Delegates to the one-argument form, so the flags are dropped and the controlled object
		// is invalidated in full.
		objectChanged(object);
	}

	//**********
	//attachment
	protected void detachListeners(){
		for(Iterator i = parents.iterator(); i.hasNext();){
			ICanvasObject parent = (ICanvasObject)i.next();

			parent.removeStateChangeListener(this);
		}
	}

	protected void attachListeners(){
		for(Iterator	i = parents.iterator(); i.hasNext();){
			ICanvasObject	parent = (ICanvasObject)i.next();

			parent.addStateChangeListener(this);
		}
	}

	public void attach(ICanvasObject object){
		// The controlled object is set first, so getControlledObject is available before the
		// parents can start notifying.
		super.attach(object);

		attachListeners();
	}

	public void detach(){
		// The parents list is kept, so a later attach re-registers the same parents.
		super.detach();

		detachListeners();
	}
}
