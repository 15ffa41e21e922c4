package rus.sketchpad.model;

import app.uid.PrefixUidGenerator;
import app.uid.UidGenerator;

import gnu.trove.THashMap;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Media object store.
 * Automatically makes keys for object
 */
public class MediaStore {
    /**
     * Keys come from a generator prefixed "media"; a loaded store may already hold generated keys,
     * which add skips.
     */
    private final UidGenerator keyGenerator = new PrefixUidGenerator("media");
    private final Map entries = new THashMap();

    /**
     * Named stores live for the whole process in this shared map; getInstance is not synchronized.
     */
    public static final Map registry = new THashMap();

    private MediaStore() {
    }

    /**
     * Replaces the entries with the ones read from the node
     *
     * @param node storage node
     * @throws StorageException in case of error
     */
    public void load(StorageReadNode node)
            throws StorageException {
        // Clears first so loading replaces rather than merges; a missing entries child yields an
        // empty store.
        entries.clear();
        entries.putAll((Map) node.
                getChild("entries").getObjectOrDefault(new HashMap()));
    }

    /**
     * Clears all the entries
     */
    public void clear() {
        entries.clear();
    }

    /**
     * @param data media data
     * @return key
     */
    public String add(Object data) {
        String key = (String) keyGenerator.next();

        // Generated keys are retried until one is unused, so keys read by load are never
        // overwritten.
        while (entries.containsKey(key)) {
            key = (String) keyGenerator.next();
        }

        entries.put(key, data);

        return key;
    }

    /**
     * Stores an image under a new key.
     *
     * @param image image
     * @return key
     */
    public String storeImage(Image image) {
        return add(image);
    }

    public String addImage(Image image) {
        return add(image);
    }

    /**
     * @param key key
     * @return media data
     */
    public Object get(String key) {
        return entries.get(key);
    }

    /**
     * @param node save point
     * @throws StorageException if error
     */
    public void save(StorageWriteNode node)
            throws StorageException {
        node.createChild("entries").put(entries);
    }

    /**
     * Returns store instance, creating it if absent
     *
     * @param name name
     * @return store instance
     */
    public static MediaStore getInstance(String name) {
        // Repeated calls with the same name return the same store; findInstance returns null
        // instead of creating one.
        if (registry.containsKey(name)) {
            return (MediaStore) registry.get(name);
        }

        MediaStore newOne = new MediaStore();
        registry.put(name, newOne);

        return newOne;
    }

    /**
     * Tries to find instance for name
     *
     * @param name name
     * @return store, or null if none
     */
    public static MediaStore findInstance(String name) {
        return (MediaStore) registry.get(name);
    }

    /**
     * Returns the default store
     *
     * @return default
     */
    public static MediaStore getDefault() {
        return getInstance("default");
    }
}
