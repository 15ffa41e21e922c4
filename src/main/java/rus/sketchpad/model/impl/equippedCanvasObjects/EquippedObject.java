/*
 * A helper object attached to a canvas object for one transformation component and one of three
 * kinds. Its identity lives in the key. It owns a dependency tracker and ignores invalidation
 * notices it receives.
 */
package rus.sketchpad.model.impl.equippedCanvasObjects;

import app.transform3.TransformationComponent;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;
import rus.sketchpad.model.dependencies.DependencyType;

/**
 * Класс представляет вспомогательный
 * объект основного
 */
public final class EquippedObject implements DependencyTrackable {
	private final EquippedKey key;
	private final DependencyTrackerImpl tracker;
	private transient boolean dependencyActive = true;

	public enum Type {
		T0, T1, T2
	}

	/**
	 * Key equality compares all three parts by reference. The hash uses only the object, which
	 * keeps it consistent with equals but puts every controller and type for one object in the
	 * same bucket; a null object makes hashCode throw.
	 */
	public static final class EquippedKey {
		final ICanvasObject object;
		final TransformationComponent controller;
		final Type type;

		public EquippedKey(ICanvasObject object, TransformationComponent controller, Type type) {
			this.object = object;
			this.controller = controller;
			this.type = type;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof EquippedKey)) {
				return false;
			}
			EquippedKey other = (EquippedKey) o;
			return object == other.object && controller == other.controller && type == other.type;
		}

		@Override
		public int hashCode() {
			return object.hashCode();
		}

		@Override
		public String toString() {
			return "(" + object + ", " + controller + ", " + type + ")";
		}
	}


	EquippedObject(EquippedKey key) {
		this.key = key;
		// The tracker is bound to this instance as its owner.
		tracker = new DependencyTrackerImpl(this);
	}

	EquippedKey getKey() {
		return key;
	}

	/**
	 * Empty on purpose: invalidation of the hierarchy changes nothing here.
	 */
	public void hierarchyInvalidated(DependencyType type, DependencyTracker tracker, Object parameter) {
	}

	public DependencyTracker getDependencyTracker() {
		return tracker;
	}

	public ICanvasObject getObject() {
		return key.object;
	}

	@Override
	public String toString() {
		return key.toString();
	}

}
