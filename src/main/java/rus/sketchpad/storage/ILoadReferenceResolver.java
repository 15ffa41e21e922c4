package rus.sketchpad.storage;

/**
 * Older name of the read-side reference table: objects already living outside the stored tree are
 * registered under their keys before loading, so references to them resolve to those instances.
 */
public interface ILoadReferenceResolver extends ObjectReferenceResolver {
	default void register(ObjectId key, Object object) {
		// Same as bind. Register before loading, so references resolve to the given object.
		bind(key, object);
	}
}
