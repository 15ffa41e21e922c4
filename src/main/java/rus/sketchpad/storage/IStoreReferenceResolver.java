package rus.sketchpad.storage;

/**
 * Older name of the write-side reference map: registers each stored instance under a key, so a
 * second occurrence is written as a reference. The ObjectRefMap members hand on to it.
 */
public interface IStoreReferenceResolver extends ObjectRefMap {
	boolean isRegistered(Object instance);

	void register(Object instance, ObjectId key);

	ObjectId register(Object instance);

	ObjectId getKey(Object instance);

	default boolean containsKey(Object instance) {
		return isRegistered(instance);
	}

	default ObjectId get(Object instance) {
		// Hands on to register, not getKey, so asking for a key may register the instance.
		return register(instance);
	}

	default void put(Object instance, ObjectId key) {
		register(instance, key);
	}

	default ObjectId getRequired(Object instance) {
		// Hands on to getKey; use it for instances registered earlier.
		return getKey(instance);
	}
}
