package rus.sketchpad.storage.impl;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.IStoreReferenceResolver;
import rus.sketchpad.storage.ObjectId;

/**
 * Helper class to hold references during storage. Stores sets of
 * instances and assigns unique keys to them.
 */
public class StoreRefResolver implements IStoreReferenceResolver {
    private static final Log LOG = LogFactory.getLog(StoreRefResolver.class);

    /**
     * Keys are looked up by identity, not equals(), so two equal but distinct objects get separate
     * keys.
     */
    private final Map keys = new IdentityHashMap(25);
    /**
     * Counter for generated keys; it only grows, so keys from register(Object) are unique within
     * this resolver.
     */
    private int nextId = 0;

    public boolean isRegistered(Object instance) {
        return keys.containsKey(instance);
    }

    public void register(Object instance, ObjectId key) {
        // Registering the same instance twice is rejected, even with an identical key, so a key
        // once given is never replaced.
        if (keys.containsKey(instance))
            throw new IllegalStateException("Object '" + instance + "' already registered");
        keys.put(instance, key);
    }

    /**
     * Assigns a new unique key to the instance.
     *
     * @param instance reference to object
     * @return the assigned key
     */
    public ObjectId register(Object instance) {
        // Keys are the decimal form of a running counter: the first call yields "0", the next "1".
        // The counter advances even if registration then fails.
        ObjectId key = new ObjectId(String.valueOf(nextId++));
        register(instance, key);
        return key;
    }

    /**
     * Gets key of the specified instance.
     *
     * @param instance reference to object
     * @return the key registered for the instance
     */
    public ObjectId getKey(Object instance) {
        // Asking for an unregistered instance fails rather than returning null.
        if (!keys.containsKey(instance))
            throw new IllegalStateException("Object '" + instance + "' is not registered yet");
        return (ObjectId) keys.get(instance);
    }
}
