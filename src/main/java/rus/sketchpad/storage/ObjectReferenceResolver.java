/*
 * Declares binding ObjectId values to objects and finding the tree node for an id.
 */
package rus.sketchpad.storage;

public interface ObjectReferenceResolver {
  boolean isBound(ObjectId id);
  StorageTreeNode nodeFor(ObjectId id) throws StorageException;
  void bind(ObjectId id, Object object);
  Object resolve2(ObjectId id) throws StorageException;
}
