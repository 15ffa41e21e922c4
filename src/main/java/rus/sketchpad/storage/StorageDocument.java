package rus.sketchpad.storage;

/**
 * Defines abstract operations with document.
 */
public interface StorageDocument {
	/** Overwrites whole document, starting from given root item. */
	void save2(StorageTreeNode rootItem) throws StorageException;
	/**
	 * Returns root item of this document.
	 */
	StorageTreeNode getRoot() throws StorageException;
}
