package rus.sketchpad.storage;

/**
 * Common interface implemented by serializable classes.
 */
public interface Storable {
  /**
   * Provides type identifier to map type id to proper implementation of serialization.
   */
  String getTypeID();

  /** Stores state of object in {@link StorageWriteNode}. */
  void save(StorageWriteNode node) throws StorageException;  
}
