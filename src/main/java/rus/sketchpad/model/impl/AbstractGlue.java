/*
 * Base glue that holds a type id and the canvas object it controls; attach sets the object, detach
 * clears it, and getOwner and getControlledObject both return it. The IGlue calls map onto a few
 * members: validate(flags) calls validate(), doesStrictlyDependsOn calls isDepends, and setParent
 * and visitParents go through getParents and substitute. Both the read constructor and save leave
 * storage untouched.
 */
package rus.sketchpad.model.impl;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

abstract public class AbstractGlue implements IGlue{
	protected final	String				typeId;
	private			ICanvasObject		controlledObject;

	protected AbstractGlue(String typeID){
		this.typeId = typeID;
	}

	/**
	 * The node is not read; only the type id is kept.
	 */
	protected AbstractGlue(StorageReadNode node, String typeID){
		this.typeId = typeID;

		//nothing to load
	}

	public final String getTypeID(){
		return typeId;
	}

	public ICanvasObject getControlledObject(){
		return controlledObject;
	}

	public void attach(ICanvasObject object){
		controlledObject = object;
	}

	public void detach(){
		controlledObject = null;
	}

	//********
	//IGlue of the current version, on the members of this version
	public abstract void validate();

	public abstract boolean isDepends(ICanvasObject object);

	public abstract boolean substitute(ICanvasObject oldParent, ICanvasObject newParent);

	/**
	 * Null before attach and after detach.
	 */
	public ICanvasObject getOwner(){
		return controlledObject;
	}

	public void validate(InvalidationFlags flags){
		validate();
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object){
		return isDepends(object);
	}

	/**
	 * Movability is decided only by whether the concrete class implements IMovableGlue.
	 */
	public boolean isMovable(){
		return this instanceof IMovableGlue;
	}

	public void setParent(int index, ICanvasObject parent) throws SubstituteException{
		// An index outside getParents throws IndexOutOfBoundsException from List.get before
		// substitute is reached.
		ICanvasObject old = (ICanvasObject) getParents().get(index);
		// A false result from substitute, meaning nothing was replaced, is turned into a
		// SubstituteException.
		if(!substitute(old, parent))
			throw new SubstituteException(old, parent, controlledObject);
	}

	public void visitParents(IHierarchyVisitor visitor){
		for(Object parent : getParents())
			visitor.visit((ICanvasObject) parent);
	}

	//********
	//saveable
	public void save(StorageWriteNode node) throws StorageException{
		//nothing to save
	}
}
