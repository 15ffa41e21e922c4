/*
 * Base for type serializers that accept a fixed set of type ids. canStore and canLoad test
 * membership in that set. store writes a version marker and then lets the object save itself
 * through the same writer. Loading is left to subclasses.
 */
package rus.sketchpad.storage.impl;

import java.util.Set;

import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.Versions;

public abstract class AbstractObjectFactory implements TypeSerializer {
	/**
	 * Set of type id strings this factory accepts, held by reference exactly as passed to the
	 * constructor.
	 */
	private final Set typeIds;

	public AbstractObjectFactory(Set typeIds) {
		this.typeIds = typeIds;
	}

	public boolean canStore(String typeId) {
		return typeIds.contains(typeId);
	}

	public void store(Storable storable, StorageWriteNode writer) throws StorageException {
		String typeID = storable.getTypeID();
		if (typeIds.contains(typeID)) {
			Versions.writeVersion(writer);
			storable.save(writer);
		} else {
			throw new StorageException("Can't store object of type '" + typeID + "'");
		}
	}

	public boolean canLoad(StorageReadNode node) {
		String type = node.getAttribute("type");
		return typeIds.contains(type);
	}
}
