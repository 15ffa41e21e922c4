/*
 * Reads values and objects out of a StorageTreeNode by its "type" attribute, creating a child
 * reader for each nested node with itself as parent. All readers in one tree share the reference
 * resolver and the type serializer, so an object bound under an id is returned again for later
 * lookups of that id. Attributes put on a reader are visible to its descendants through the parent
 * chain, which lets a loader pass context down to nested loaders.
 */
package rus.sketchpad.storage.impl;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.ObjectReferenceResolver;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.TypeSerializer;

/**
 * The class <code>NodeObjectReader</code> implements polymorphic objects'
 * loading from a storage tree node. Types that are not lists, collections,
 * maps or plain values are loaded by the <code>TypeSerializer</code>.
 */
public class NodeObjectReader implements StorageReadNode {
	private static final Log log = LogFactory.getLog(NodeObjectReader.class);

	/**
	 * Created on the first putAttribute call only, so readers that never receive attributes never
	 * allocate a map.
	 */
	private Map variables = null;
	/**
	 * Null for the root reader, where the lookup chain in getObjectAttribute ends.
	 */
	private final StorageReadNode parent;

	private final StorageTreeNode node;
	private final ObjectReferenceResolver objectCache;
	private final TypeSerializer factory;

	public NodeObjectReader(StorageTreeNode node, ObjectReferenceResolver objectCache, TypeSerializer factory) {
		this(node, objectCache, factory, null);
	}

	protected NodeObjectReader(StorageTreeNode node, ObjectReferenceResolver objectCache, TypeSerializer factory, StorageReadNode parent) {
		this.node = node;
		this.objectCache = objectCache;
		this.factory = factory;
		this.parent = parent;
	}

	public void putAttribute(String name, Object value) {
		if (variables == null)
			variables = createVariableMap();
		variables.put(name,value);
	}

	private static Map createVariableMap() {
		return new THashMap(5);
	}

	/**
	 * Searches this reader's map, then each ancestor in turn; containsKey means a name stored with
	 * a null value still counts as found. A name missing at every level throws.
	 */
	public Object getObjectAttribute(String name) throws StorageException {
		if (variables != null && variables.containsKey(name))
			return variables.get(name);
		else {
			if (parent != null)
				return parent.getObjectAttribute(name);
			else
				throw new StorageException("Can't find variable '" + name + "' in hierarchy");
		}
	}

	public String getAttribute(String name) {
		return node.getAttribute(name);
	}

	/**
	 * The getters without an argument throw on a node that has no value, while the variants taking
	 * a default return that default instead.
	 */
	public String getString() throws StorageException {
		if (!node.hasValue())
			throw new StorageException("No value for node " + node);
		return node.getString();
	}

	public String getString(String defaultValue) throws StorageException {
		if (!node.hasValue())
			return defaultValue;
		return node.getString();
	}

	public int getInt() throws StorageException {
		if (!node.hasValue())
			throw new StorageException("No value for node " + node);
		return node.getInt();
	}


	public int getInt(int defaultValue) throws StorageException {
		if (!node.hasValue())
			return defaultValue;
		return node.getInt();
	}

	public boolean getBoolean() throws StorageException {
		if (!node.hasValue())
			throw new StorageException("No value for node " + node);
		return node.getBoolean();
	}

	public boolean getBooleanOrDefault(boolean defaultValue) throws StorageException {
		if (!node.hasValue())
			return defaultValue;
		return node.getBoolean();
	}
	public double getDouble() throws StorageException {
		if (!node.hasValue())
			throw new StorageException("No value for node " + node);
		return node.getDouble();
	}
	public double getDoubleOrDefault(double defaultValue) throws StorageException {
		if (!node.hasValue())
			return defaultValue;
		return node.getDouble();
	}

	public Object getObject() throws StorageException {
		String typeId = node.getAttribute("type");
		// A "ref" node holds only the id of an object stored elsewhere. A bound id returns the
		// already loaded object; otherwise the resolver supplies the referenced node and a new
		// reader loads it.
		if ("ref".equals(typeId)) {
			ObjectId objectId = new ObjectId(node.getAttribute("ref-id"));
			Object object = null;
			if (objectCache.isBound(objectId))
				object = objectCache.resolve2(objectId);
			else {
				final StorageTreeNode referencedNode = objectCache.nodeFor(objectId);
				// The referenced node is read with this reader as parent, so attributes visible
				// here also reach its loader, and it goes through the same branches of getObject.
				object = new NodeObjectReader(referencedNode, objectCache, factory, this).getObject();
			}
			return object;
		} else if (node.hasValue()) {
			return node.getObject();
		} else if ("list".equals(typeId) || "collection".equals(typeId)) {
			List list = new ArrayList();
			final Iterator iterator = node.children();
			while (iterator.hasNext()) {
				final StorageTreeNode child = (StorageTreeNode) iterator.next();
				list.add(new NodeObjectReader(child,
						objectCache,
						factory, this).getObject());
			}
			return list;
		} else if ("map".equals(typeId)) {
			// Each child carries "key" and "value" sub-nodes; a later duplicate key replaces the
			// earlier entry in the HashMap.
			Map map = new HashMap();
			final Iterator iterator = node.children();
			while (iterator.hasNext()) {
				final StorageTreeNode child = (StorageTreeNode) iterator.next();
				StorageReadNode reader = new NodeObjectReader(child, objectCache, factory, this);
				Object key = reader.getChild("key").getObject();
				Object value = reader.getChild("value").getObject();
				map.put(key,value);
			}
			return map;
		} else if (factory.canLoad(this)) {
			String id = node.getAttribute("id");
			ObjectId objectId = new ObjectId(id);
			Object object = null;
			// The id is checked in the cache before loading, and a newly loaded object is bound
			// after load returns, so later reads of the same id get this instance.
			if (objectCache.isBound(objectId)) {
				object = objectCache.resolve2(objectId);
			} else {
				object = factory.load(this);
				objectCache.bind(objectId, object);
			}
			return object;
		} else {
			throw new StorageException("There is no appropriate factory for node " + node + "(typeId:'" + typeId + "')");
		}
	}

	/**
	 * Any StorageException from getObject, including a missing factory or an unresolved reference,
	 * is swallowed and the default is returned.
	 */
	public Object getObjectOrDefault(Object defaultObject) throws StorageException {
		try {
			return getObject();
		} catch (StorageException e) {
			return defaultObject;
		}
	}

	public boolean hasValue() {
		return node.hasValue();
	}

	/**
	 * The child reader keeps this one as parent, so attributes put here are visible while the
	 * child is read.
	 */
	public StorageReadNode getChild(String name) throws StorageException {
		return new NodeObjectReader(node.getChild(name), objectCache, factory, this);
	}

}
