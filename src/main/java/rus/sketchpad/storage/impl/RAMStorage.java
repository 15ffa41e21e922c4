/*
 * In-memory tree node that holds at most one of three contents: a single value, children keyed by
 * name, or a list of indexed children. The value setters and getters refuse to run while children
 * exist. getChild and childIterator refuse while a value is set or the other kind of children
 * exists, so named and indexed children are never both non-empty. The attributes type, id and
 * version live in their own fields and all others in a lazily created map; attributeNames merges
 * the two.
 */
package rus.sketchpad.storage.impl;

import gnu.trove.THashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;

/**
 * Node object
 */
public class RAMStorage implements Serializable, StorageTreeNode {
    /**
     * Created on the first attribute whose name is not type, id or version; it stays null
     * otherwise.
     */
    private Map attributes = null;
    private Map namedChildren = null;
    private ArrayList indexedChildren = null;
    private Object value = null;
    /**
     * Presence is tracked apart from value because null is a storable value: after put(null),
     * hasValue is true and getObject returns null.
     */
    private boolean valueSet = false;

    private String type = null;
    private String version = null;
    private String id = null;

    public void setAttribute(String name, String value) {
        if ("type".equals(name)) {
            type = value;
        } else if ("id".equals(name)) {
            this.id = value;
        } else if ("version".equals(name)) {
            this.version = value;
        } else {
            if (attributes == null) attributes = newAttributeMap();
            attributes.put(name, value);
        }
    }

    private static Map newAttributeMap() {
        // Initial capacity 4 with load factor 1, for maps that hold only a few attributes.
        return new THashMap(4, 1f);
    }

    public String getAttribute(String name) {
        if ("type".equals(name)) return type;
        else if ("id".equals(name)) return id;
        else if ("version".equals(name)) return version;

        if (attributes == null) return null;
        return (String) attributes.get(name);
    }

    /**
     * Builds a fresh map on each call, so removing through the returned iterator leaves the node
     * untouched; the order of names is not defined.
     */
    public Iterator attributeNames() {
        if ((attributes == null) && (type == null) && (id == null) && (version == null)) {
            return Collections.EMPTY_LIST.iterator();
        }
        Map allAttributes = new THashMap();
        if (attributes != null) allAttributes.putAll(attributes);

        if (type != null) allAttributes.put("type", type);
        if (id != null) allAttributes.put("id", id);
        if (version != null) allAttributes.put("version", version);

        return allAttributes.keySet().iterator();
    }

    /**
     * A value may be replaced any number of times, but only while no children exist; setting one
     * leaves attributes as they are.
     */
    public void setInt(int value) {
        checkNoChildren();
        this.value = value;
        valueSet = true;
    }

    public void setBoolean(boolean value) {
        checkNoChildren();
        this.value = value;
        valueSet = true;
    }

    public void setDouble(double value) {
        checkNoChildren();
        this.value = value;
        valueSet = true;
    }

    public void setString(String value) {
        checkNoChildren();
        this.value = value;
        valueSet = true;
    }

    public void put(Object value) {
        checkNoChildren();
        this.value = value;
        valueSet = true;
    }

    public int getInt() {
        checkHasValue();
        checkNoChildren();
        // Any Number is accepted, so a stored 2.7 read by getInt gives 2; a value that is not a
        // Number throws ClassCastException.
        return ((Number) value).intValue();
    }

    public boolean getBoolean() {
        checkHasValue();
        checkNoChildren();
        return ((Boolean) value).booleanValue();
    }

    public double getDouble() {
        checkHasValue();
        checkNoChildren();
        return ((Number) value).doubleValue();
    }

    public String getString() {
        checkHasValue();
        checkNoChildren();
        // String.valueOf renders any value, e.g. a stored 5 as "5" and a stored null as "null".
        return String.valueOf(value);
    }

    public Object getObject() {
        checkHasValue();
        checkNoChildren();
        return value;
    }

    public boolean hasValue() {
        return valueSet;
    }

    private void checkHasValue() {
        if (!hasValue()) throw new IllegalStateException("Can't get value from empty node");
    }

    /**
     * Only non-empty collections count, so the empty list left by childIterator(0) does not block
     * setting a value.
     */
    private void checkNoChildren() {
        if (
                ((namedChildren != null) && (!namedChildren.isEmpty())) ||
                        ((indexedChildren != null) && (!indexedChildren.isEmpty()))
                ) throw new IllegalStateException("Can't set/get value to node with children");
    }

    /**
     * A set value wins; otherwise named children come before indexed ones. Since at most one of
     * the two collections is non-empty, this order matters only when one of them is empty.
     */
    public Iterator children() {
        if (hasValue()) return Collections.EMPTY_LIST.iterator();
        else if ((namedChildren != null) && (!namedChildren.isEmpty())) return namedChildren.values().iterator();
        else if ((indexedChildren != null) && (!indexedChildren.isEmpty())) return indexedChildren.iterator();
        else return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Yields child names only; an indexed node yields nothing, so callers that walk by name see no
     * children there.
     */
    public Iterator elements() throws StorageException {
        if (hasValue()) return Collections.EMPTY_LIST.iterator();
        else if ((namedChildren != null) && (!namedChildren.isEmpty())) return namedChildren.keySet().iterator();
        else return Collections.EMPTY_LIST.iterator();
    }


    /**
     * Get-or-create: an existing name returns the same node each time, and a new name adds an
     * empty child.
     */
    public StorageTreeNode getChild(String name) {
        if (hasValue()) {
            throw new IllegalStateException("Can't create child (" + name + ") when node has simple value (" + value + ")");
        }
        if ((indexedChildren != null) && (!indexedChildren.isEmpty())) {
            throw new IllegalStateException("Can't create named child (" + name + ")when node contains collection");
        }
        if ((namedChildren != null) && (namedChildren.containsKey(name))) return (StorageTreeNode) namedChildren.get(name);
        if (namedChildren == null) {
            namedChildren = newNamedChildMap();
        }

        RAMStorage child = newChild();
        namedChildren.put(name, child);
        return child;
    }

    private static Map newNamedChildMap() {
        return new THashMap(10);
    }

    /**
     * Replaces all indexed children with count fresh empty nodes and returns an iterator over them
     * for the caller to fill. For example, childIterator(3) on a node with 5 items leaves 3 new
     * ones, and count 0 leaves an empty list.
     */
    public Iterator childIterator(int count) {
        if (hasValue()) {
            throw new IllegalStateException("Can't create child when node has simple value");
        }
        if ((namedChildren != null) && (!namedChildren.isEmpty())) {
            throw new IllegalStateException("Can't create collection child when node contains named children");
        }

        if (indexedChildren == null) indexedChildren = new ArrayList(count);
        else {
            indexedChildren.clear();
            indexedChildren.ensureCapacity(count);
        }

        for (int i = 0; i < count; i++) {
            indexedChildren.add(newChild());
        }
        return indexedChildren.iterator();
    }

    /** Drops the value and all children; attributes stay. */
    public void clear() {
        value = null;
        valueSet = false;
        namedChildren = null;
        indexedChildren = null;
    }

    /**
     * Factory behind getChild and childIterator; a subclass that overrides it gets children of its
     * own type throughout the tree.
     */
    protected RAMStorage newChild() {
        return new RAMStorage();
    }
}
