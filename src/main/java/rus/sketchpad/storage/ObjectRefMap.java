/*
 * Declares lookups and insertion mapping objects to their ObjectId values.
 */
package rus.sketchpad.storage;

public interface ObjectRefMap {
  boolean containsKey(Object id);
  ObjectId get(Object obj);
  void put(Object obj, ObjectId id);
  ObjectId getRequired(Object obj) throws IllegalStateException;
}
