/*
 * Writes values into a StorageTreeNode and tags each node with a "type" attribute that
 * NodeObjectReader later dispatches on. A Storable goes through the type serializer, or becomes a
 * "ref" node if the reference table already holds it. Lists, other collections and maps are
 * written child by child through new writers that share the same table and serializer. Anything
 * else is stored directly, with a type taken from StorageValues.describeType.
 */
package rus.sketchpad.storage.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.ObjectRefMap;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.TypeSerializer;

/**
 * The class implements polymorphic objects' saving into a storage tree node
 */
public class NodeObjectWriter implements StorageWriteNode {
	/**
	 * Shared by all writers created from one root; it decides whether a Storable is written in
	 * full or as a reference.
	 */
	protected final ObjectRefMap referenceTable;
	protected final StorageTreeNode node;
	protected final TypeSerializer factory;

	public NodeObjectWriter(StorageTreeNode node, ObjectRefMap referenceTable, TypeSerializer factory) {
		this.referenceTable = referenceTable;
		this.node = node;
		this.factory = factory;
	}

	public void setAttribute(String name, String value) throws StorageException {
		node.setAttribute(name, value);
	}

	public void putNull() throws StorageException {
		put((Object) null);
	}

	@SuppressWarnings ({"unchecked"})
	public void put(Object object) throws StorageException {
		prepare();
		if (object instanceof Storable) {
			// An object already in the table becomes a ref node holding just its id string, which
			// the "ref" branch of NodeObjectReader reads back.
			if (referenceTable.containsKey(object)) {
				final ObjectId objectId = referenceTable.getRequired(object);
				node.setAttribute("type","ref");
				node.setAttribute("ref-id", objectId.getString());
			} else {
				Storable s = (Storable) object;
				String typeId = s.getTypeID();
				// Checked before any attribute is set, so an unsupported type throws without this
				// put having written a type or id.
				if (!factory.canStore(typeId))
					throw new StorageException("Can't store object of type '" + typeId + "' -- appropriate factory unavailable");
				node.setAttribute("type", typeId);
				final ObjectId objectId = referenceTable.get(object);
				node.setAttribute("id", objectId.getString());
				// Passing this writer lets the object's own save add attributes and children to
				// the same node that carries its type and id.
				factory.store(s, this);
			}
		} else if (object instanceof List) {
			node.setAttribute("type", "list");
			List objects = (List) object;
			// childIterator receives the size up front, and one child is taken per element in
			// iteration order, which the reader returns in that same order.
			final Iterator iterator = node.childIterator(objects.size());
			for (Object sublist : objects) {
				final StorageTreeNode child = (StorageTreeNode) iterator.next();
				forNode(child).put(sublist);
			}
		} else if (object instanceof Collection) {
			node.setAttribute("type", "collection");
			Collection objects = (Collection) object;
			final Iterator iterator = node.childIterator(objects.size());
			for (Object sublist : objects) {
				final StorageTreeNode child = (StorageTreeNode) iterator.next();
				forNode(child).put(sublist);
			}
		} else if (object instanceof Map) {
			node.setAttribute("type", "map");
			Map map = (Map) object;
			Iterator iterator = node.childIterator(map.size());

			Set<Map.Entry> entries = map.entrySet();
			for (Map.Entry entry : entries) {
				// Each entry gets one child with "key" and "value" sub-nodes, each written through
				// the full put dispatch, so keys and values may themselves be lists, maps or
				// references.
				final StorageWriteNode writer = forNode((StorageTreeNode) iterator.next());
				writer.createChild("key").put(entry.getKey());
				writer.createChild("value").put(entry.getValue());
			}
		} else {
			// Null also lands here via putNull, with its type text coming from describeType.
			node.setAttribute("type", StorageValues.describeType(object));
			node.put(object);
		}
	}

	/**
	 * Every nested write in this class, including createChild, goes through this method, so a
	 * subclass overriding it controls the writer type for all descendants.
	 */
	protected NodeObjectWriter forNode(StorageTreeNode child) {
		return new NodeObjectWriter(child, referenceTable, factory);
	}

	private void prepare() {
		// A node loaded from a stored document is rewritten in place: its old value or children go first.
		if (node instanceof RAMStorage) ((RAMStorage) node).clear();
	}

	public void setString(String s) throws StorageException {
		prepare();
		node.setAttribute("type", "string");
		node.setString(s);
	}

	public void setDouble(double d) throws StorageException {
		prepare();
		node.setAttribute("type", "double");
		node.setDouble(d);
	}

	public void setInt(int i) throws StorageException {
		prepare();
		node.setAttribute("type", "int");
		node.setInt(i);
	}

	public void setBoolean(boolean b) throws StorageException {
		prepare();
		node.setAttribute("type", "bool");
		node.setBoolean(b);
	}

	public StorageWriteNode createChild(String name) throws StorageException {
		return forNode(node.getChild(name));
	}
}
