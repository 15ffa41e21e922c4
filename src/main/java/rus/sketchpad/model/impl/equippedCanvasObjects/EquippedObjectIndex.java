/*
 * Keeps one EquippedObject per (object, controller, type) key and lets callers find one by object
 * and type alone. obtain creates an entry on first use and records it both in the key map and in
 * the map for its type; release removes it from both; find reads only the per-type map. The
 * per-type maps hold one entry per object, so when two controllers are obtained for the same
 * object and type, find returns the one obtained last.
 */
package rus.sketchpad.model.impl.equippedCanvasObjects;

import app.transform3.TransformationComponent;

import gnu.trove.THashMap;
import gnu.trove.TObjectObjectProcedure;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject.EquippedKey;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject.Type;

public final class EquippedObjectIndex {
	private final THashMap keyIndex = new THashMap();
	private final THashMap t0Index = new THashMap();
	private final THashMap t1Index = new THashMap();
	private final THashMap t2Index = new THashMap();

	private final transient EquippedFinder finder = new EquippedFinder();

	/**
	 * Trove entry procedure that scans for the first key with a given object and type, ignoring
	 * the controller.
	 */
	private static class EquippedFinder implements TObjectObjectProcedure {
		private ICanvasObject object;
		private Type type;
		private EquippedObject found;

		public EquippedFinder() {
		}

		public boolean matches(EquippedKey key, EquippedObject value) {
			// Returning false stops the Trove iteration at the first match, with the value left in
			// found.
			if (key.object == object && key.type == type) {
				found = value;
				return false;
			}

			return true;
		}

		/**
		 * Must be called before each scan so a stale match from an earlier scan is not reported.
		 */
		public void reset(ICanvasObject object, Type type) {
			this.object = object;
			this.type = type;
			found = null;
		}

		public boolean execute(Object key, Object value) {
			return matches((EquippedKey) key, (EquippedObject) value);
		}
	}


	public EquippedObjectIndex() {
	}

	public EquippedObject find(ICanvasObject object, Type type) {
		// A null type throws NullPointerException at the switch; an object with no entry gives
		// null.
		switch (type) {
			case T0:
				return (EquippedObject) t0Index.get(object);
			case T1:
				return (EquippedObject) t1Index.get(object);
			case T2:
				return (EquippedObject) t2Index.get(object);
			default:
				throw new IllegalArgumentException("Unknown type:" + type);
		}
	}

	/** same as find(ICanvasObject, Type) */
	public EquippedObject lookup(ICanvasObject object, Type type) {
		return find(object, type);
	}

	public EquippedObject obtain(final ICanvasObject object, final TransformationComponent controller, final Type type) {
		// A fresh key per call still finds an existing entry, because key equality compares the
		// three parts, not the key instance.
		final EquippedKey key = new EquippedKey(object, controller, type);

		EquippedObject equipped = (EquippedObject) keyIndex.get(key);
		if (equipped == null) {
			equipped = new EquippedObject(key);
			keyIndex.put(key, equipped);

			// Only on first creation is the per-type map updated, so repeat calls for the same key
			// leave it untouched.
			switch (type) {
				case T0:
					t0Index.put(object, equipped);
					break;
				case T1:
					t1Index.put(object, equipped);
					break;
				case T2:
					t2Index.put(object, equipped);
					break;
				default:
					throw new IllegalArgumentException("Unknown type:" + type);
			}
		}

		return equipped;
	}

	public void release(EquippedObject equipped) {
		// The per-type entry is removed by object alone, whichever controller that entry belongs
		// to.
		keyIndex.remove(equipped.getKey());

		Type type = equipped.getKey().type;
		ICanvasObject object = equipped.getObject();
		switch (type) {
			case T0:
				t0Index.remove(object);
				break;
			case T1:
				t1Index.remove(object);
				break;
			case T2:
				t2Index.remove(object);
				break;
			default:
				throw new IllegalArgumentException("Unknown type:" + type);
		}
	}

	public void clear() {
		keyIndex.clear();
		t0Index.clear();
		t1Index.clear();
		t2Index.clear();
		// Resetting the finder also drops its references to objects from the cleared index.
		finder.reset(null, null);
	}
}
