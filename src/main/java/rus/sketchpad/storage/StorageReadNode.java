/*
 * Declares reading typed values, named attributes and child nodes from a storage node; each getter
 * with a fallback parameter takes the value to use instead, and the default methods forward other
 * names to these abstract ones, so an implementation supplies only the abstract methods.
 */
package rus.sketchpad.storage;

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
  boolean hasValue();

  // Names of the older node API (ILoadNode), kept for the classes written against it.

  default StorageReadNode subNode(String name) throws StorageException {
    return getChild(name);
  }

  /**
   * Overloads getObject(): the no-argument form stays abstract, while this one forwards to
   * getObjectOrDefault, as getDouble(double) and getBoolean(boolean) below do for their types.
   */
  default Object getObject(Object defaultValue) throws StorageException {
    return getObjectOrDefault(defaultValue);
  }

  default double getDouble(double defaultValue) throws StorageException {
    return getDoubleOrDefault(defaultValue);
  }

  default boolean getBoolean(boolean defaultValue) throws StorageException {
    return getBooleanOrDefault(defaultValue);
  }

  /**
   * Context variables share the attribute methods, so change behaviour in putAttribute and
   * getObjectAttribute and both names follow.
   */
  default void putContextVariable(String name, Object value) {
    putAttribute(name, value);
  }

  default Object getContextVariable(String name) throws StorageException {
    return getObjectAttribute(name);
  }
}
