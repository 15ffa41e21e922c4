/*
 * Resolves references while a storage tree is loaded. The constructor walks the whole tree and
 * records each node that carries an id attribute as unresolved, keyed by ObjectId. A loader
 * fetches the node for an id with nodeFor, builds the object and registers it with bind, which
 * moves the id to the resolved map. Later lookups go through resolve2.
 */
package rus.sketchpad.storage.impl;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.ILoadReferenceResolver;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;

public class ReferenceTable implements ILoadReferenceResolver {

    private final Map resolvedObjects = new THashMap(25);
    private final Map unresolvedNodes = new THashMap(25);


    public ReferenceTable(StorageTreeNode node) throws StorageException {
        indexNode(node);
    }

    /**
     * Depth-first over children(); when two nodes share an id, the one visited later replaces the
     * earlier.
     */
    private void indexNode(StorageTreeNode node) throws StorageException {
        String id = node.getAttribute( "id");
        if (id != null) {
            final ObjectId key = new ObjectId( id);
            unresolvedNodes.put( key, node);
        }
        for (Iterator iterator = node.children(); iterator.hasNext();) {
            final StorageTreeNode child = (StorageTreeNode) iterator.next();
            indexNode( child);
        }
    }


    /**
     * Read-only views that track later bind calls.
     */
    public Map getIdToObjects() {
        return Collections.unmodifiableMap(resolvedObjects);
    }

    public Map getIdToNodes() {
        return Collections.unmodifiableMap(unresolvedNodes);
    }


    public boolean isBound(ObjectId key) {
        return resolvedObjects.containsKey(key);
    }

    /**
     * Three outcomes: an unresolved id returns its node, an already bound id throws
     * StorageException, and an unknown id throws IllegalStateException.
     */
    public StorageTreeNode nodeFor(ObjectId key) throws StorageException {
        if (unresolvedNodes.containsKey(key)) {
            return (StorageTreeNode) unresolvedNodes.get(key);
        }
        if (resolvedObjects.containsKey(key)) {
            throw new StorageException("Reference " + key + " is already resolved. Use resolve(key) instead");
        }
        throw new IllegalStateException("Unresolved reference:" + key);
    }

    /**
     * Binding the same key twice throws; an id that was never indexed can still be bound.
     */
    public void bind(ObjectId key, Object value) {
        if (resolvedObjects.containsKey(key))
            throw new IllegalStateException("Key " + key + " is already resolved->" + resolvedObjects.get(key));
        unresolvedNodes.remove(key);
        resolvedObjects.put(key, value);
    }

    /**
     * Mirror of nodeFor: a pending id throws IllegalStateException, and an id unknown to both maps
     * throws StorageException.
     */
    public Object resolve2(ObjectId key) throws StorageException {
        if (unresolvedNodes.containsKey(key)) {
            throw new IllegalStateException("Key " + key + " is not resolved yet");
        }
        if (resolvedObjects.containsKey(key)) {
            return resolvedObjects.get(key);
        }
        throw new StorageException("Unresolved reference:" + key);
    }

}
