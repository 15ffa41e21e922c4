package rus.sketchpad.storage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.impl.NodeObjectReader;
import rus.sketchpad.storage.impl.NodeObjectWriter;
import rus.sketchpad.storage.impl.ObjectIdRegistry;
import rus.sketchpad.storage.impl.ReferenceTable;

/**
 * Encapsulates session for settings document.
 */
public class StorageSession {
  /** To log messages. */
  private static final Log log = LogFactory.getLog(StorageSession.class);
	
  /** Actual document in which all changes are saved. */
  private final StorageDocument document;
  /** Root node of the document. */
  private StorageTreeNode rootNode;
  /** Handlers for custom types. */
  private final TypeSerializer handler;
  
  /**
   * Creates new session with specified document and handler resolver.
   * @throws StorageException if the root of the document can't be read
   */
  public StorageSession(final StorageDocument document, final TypeSerializer handler) throws StorageException {
    // The root is read once here; later saves write this same node back.
    this.document = document;
		rootNode = document.getRoot();
    this.handler = handler;
	}

	/**
	 * Each call starts a new id registry, so references are not shared between two writers.
	 */
	public StorageWriteNode getStoreNode() {
		return new NodeObjectWriter(rootNode, new ObjectIdRegistry(), handler);
	}

	public StorageReadNode getLoadNode() {
		try {
			// A checked failure while building the reference table becomes an unchecked exception
			// here.
			return new NodeObjectReader(rootNode, new ReferenceTable(rootNode), handler);
		}
		catch (StorageException e) {
			throw new RuntimeException("Can't explore storage", e);
		}
	}
	
  /**
   * Has no effect; the tree is left untouched.
   */
  public void clear() {
  }

  /** Writes the tree back to the document, as {@link #flush()}. */
  public void save() {
    flush();
  }

  /**
   * Reads the tree again from the document, dropping the changes not flushed; when the document
   * can't be read the current tree stays.
   */
  public void refresh() {
    try {
      rootNode = document.getRoot();
    } catch (StorageException e) {
      log.error("Error in reloading settings", e);
    }
  }

  public void flush() {
    try {
      // Save errors are only logged, so callers are not told that a flush failed.
      document.save2(rootNode);
    } catch (StorageException e) {
      log.error("Error in flush settings changes", e);
		}
  }
}
