package rus.sketchpad.storage;

/**
 * canStore and canLoad are asked before store and load; load must return a new object.
 */
public interface TypeSerializer {
	/** Returns true if this class could handle serialization of objects with type <tt>typeID</tt> to storage tree node. */
	boolean canStore(String typeID);
  
  /** Should serialize <tt>instance</tt> contents to storage tree node specified by <tt>node</tt> argument. */
  void store(Storable instance, StorageWriteNode node) throws StorageException;

	/** Returns true if this class could handle <tt>node</tt> deserialization to an object. */
  boolean canLoad(StorageReadNode node);

  /** Should restore new object from storage tree node specified by <tt>node</tt> argument. */
  Object load(StorageReadNode node) throws StorageException;
}
