package rus.sketchpad.storage;

/**
 * Variants taking a default return it when no value is stored, and the others throw.
 */
public interface StorageReadNode {
  void putAttribute(String name, Object value);
  Object getObjectAttribute(String name) throws StorageException;
  String getAttribute(String name);
  int getInt() throws StorageException;
  int getInt(int defaultValue) throws StorageException;
  boolean getBoolean() throws StorageException;
  boolean getBooleanOrDefault(boolean defaultValue) throws StorageException;
  double getDouble() throws StorageException;
  double getDoubleOrDefault(double defaultValue) throws StorageException;
  String getString() throws StorageException;
  String getString(String defaultValue) throws StorageException;
  Object getObject() throws StorageException;
  Object getObjectOrDefault(Object defaultValue) throws StorageException;
  StorageReadNode getChild(String name) throws StorageException;
  /**
   * Lets a caller test for a value before the throwing getters are called.
   */
  boolean hasValue();
}
