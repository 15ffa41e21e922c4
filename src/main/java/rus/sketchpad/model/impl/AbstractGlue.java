package rus.sketchpad.model.impl;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Base glue with a type id and the object it controls; it has no state to load or save.
 */
abstract public class AbstractGlue implements IGlue{
	protected final	String				typeId;
	private			ICanvasObject		controlledObject;

	protected AbstractGlue(String typeID){
		this.typeId = typeID;
	}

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

	/**
	 * Replaces any previously controlled object without notifying it.
	 */
	public void attach(ICanvasObject object){
		controlledObject = object;
	}

	public void detach(){
		controlledObject = null;
	}

	//********
	//saveable
	public void save(StorageWriteNode node) throws StorageException{
		//nothing to save
	}
}
