/*
 * Hands out ObjectIds to objects matched by identity rather than equals. get numbers each new
 * object from a counter as "0", "1" and so on, put records an id the caller chooses, and
 * getRequired looks up an existing id.
 */
package rus.sketchpad.storage.impl;

import gnu.trove.THashMap;
import gnu.trove.TObjectIdentityHashingStrategy;

import java.util.Map;

import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.ObjectRefMap;

public class ObjectIdRegistry implements ObjectRefMap {
    private final Map objectIds = new THashMap(25, new TObjectIdentityHashingStrategy());

    private int counter = 0;

    public boolean containsKey(Object value) {
        return objectIds.containsKey(value);
    }


    public void put(Object value, ObjectId key) {
        if (objectIds.containsKey(value))
            throw new IllegalStateException("Object '" + value + "' already registered");
        objectIds.put(value, key);
    }

    public ObjectId get(Object value) {
        // counter advances before put, so a get on an object that is already registered throws yet
        // still uses up a number.
        ObjectId key = new ObjectId(String.valueOf(counter++));
        put( value, key);
        return key;
    }

    public ObjectId getRequired(Object value) {
        if (!objectIds.containsKey(value))
            throw new IllegalStateException("Object '" + value + "' is not registered yet");
        return (ObjectId) objectIds.get(value);
    }
}
