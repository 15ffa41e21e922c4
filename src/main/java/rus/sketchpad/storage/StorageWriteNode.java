/*
 * Declares writing attributes, null, typed values and child nodes into a storage node; putBoolean
 * and putDouble forward to setBoolean and setDouble, so an implementation supplies only the
 * abstract setters.
 */
package rus.sketchpad.storage;

public interface StorageWriteNode {
  void setAttribute(String name, String value) throws StorageException;

  void putNull() throws StorageException;

  void put(Object value) throws StorageException;
  void setDouble(double value) throws StorageException;
  void setInt(int value) throws StorageException;
  void setBoolean(boolean value) throws StorageException;
  void setString(String value) throws StorageException;
  StorageWriteNode createChild(String name) throws StorageException;

  /** Name of the older node API (IStoreNode) for {@link #createChild(String)}. */
  default StorageWriteNode subNode(String name) throws StorageException {
    return createChild(name);
  }

  /**
   * Keep behaviour in setBoolean and setDouble, so both names write the same value.
   */
  default void putBoolean(boolean value) throws StorageException {
    setBoolean(value);
  }

  default void putDouble(double value) throws StorageException {
    setDouble(value);
  }
}
