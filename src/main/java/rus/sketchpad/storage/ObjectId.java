package rus.sketchpad.storage;

import java.io.Serializable;

/**
 * Key of a stored object: the "id" written with an object and the "ref-id" of a reference to it.
 */
public final class ObjectId implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;

	public ObjectId(String id) {
		// Null is refused, so equals and hashCode never need a null check.
		if (id == null)
			throw new NullPointerException("id can't be null");
		this.id = id;
	}

	public String getString() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by id text only; instanceof also makes null unequal.
		return o instanceof ObjectId && id.equals(((ObjectId) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
