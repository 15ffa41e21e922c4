package rus.sketchpad.storage;

import java.awt.Color;

import org.jdom.Element;

import rus.sketchpad.storage.impl.XmlStorageSerializer;

/**
 * Older entry points of the storage helpers, handing on to {@link StorageValues} and
 * {@link XmlStorageSerializer}.
 */
public final class StorageUtils {
	/**
	 * No instances; static helpers only.
	 */
	private StorageUtils() {
	}

	/** Text form of a color, as stored in the XML ("#rrggbb", with alpha when asked). */
	public static String toString(Color color, boolean alpha) {
		return StorageValues.formatColor(color, alpha);
	}

	/** A writer over <tt>node</tt> with a fresh reference registry and the given serializer. */
	public static StorageWriteNode defaultStoreNode(StorageTreeNode node, TypeSerializer serializer) throws StorageException {
		// Each call makes a fresh reference registry, so references don't carry over between
		// writers.
		return StorageValues.createWriter(node, serializer);
	}

	/** Writes the tree under <tt>node</tt> as the content of <tt>container</tt>. */
	public static void exportToXML(StorageTreeNode node, Element container) throws StorageException {
		// A new serializer is made for each call.
		new XmlStorageSerializer().writeNode(node, container);
	}
}
