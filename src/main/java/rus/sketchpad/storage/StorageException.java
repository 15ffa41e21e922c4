package rus.sketchpad.storage;

/**
 * Signals a failure while storing or loading objects through the storage tree. It is unchecked:
 * the current node API declares it on every method, while the classes written against the older
 * node names (ILoadNode/IStoreNode: subNode, getString(default), put ...) call the same methods
 * without catching or declaring it.
 */
public class StorageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * As in RuntimeException, the message becomes the cause's toString.
	 */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
