package rus.sketchpad.model;

import java.util.List;

import rus.sketchpad.storage.Storable;

/**
 * Computes the geometry of its owner from the owner's parents.
 */
public interface IGlue<T extends ICanvasObject> extends Storable, Cloneable {

	public void attach(T owner);

	public void detach();

	public T getOwner();

	public List getParents();

	public Class getParentType(int index);

	public void setParent(int index, ICanvasObject parent) throws SubstituteException;

	public boolean isParentsValid();

	public boolean doesStrictlyDependsOn(ICanvasObject object);

	public void visitParents(IHierarchyVisitor visitor);

	/** @return true when the glue is an IMovableGlue that can move its owner */
	public boolean isMovable();

	public void validate(InvalidationFlags flags);

	/** the analytic form; glues of the older version have none */
	public default IAnalytics analytics() {
		// Callers must expect UnsupportedOperationException from glues that don't override this.
		throw new UnsupportedOperationException("Analytics not implemented for " + this);
	}

	/** same as attach(T), for callers holding the owner as an Object */
	@SuppressWarnings("unchecked")
	public default void attach(Object owner) {
		// The cast is unchecked because of erasure; an owner of the wrong type fails later, where
		// it is used as T.
		attach((T) owner);
	}

	/** same as setParent(int, ICanvasObject) */
	public default void setParent(int index, Object parent) throws SubstituteException {
		// A parent that is not an ICanvasObject throws ClassCastException here.
		setParent(index, (ICanvasObject) parent);
	}

	/**
	 * Replaces a parent by another one.
	 * @return false when oldParent is not a parent of this glue
	 */
	public default boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException {
		// indexOf compares with equals; when a parent occurs twice, only the first is replaced.
		int index = getParents().indexOf(oldParent);
		if (index < 0)
			return false;
		setParent(index, newParent);
		return true;
	}

	/**
	 * @return the shift of the owner when its parent #parentIndex is moved by movement; by
	 *         default the owner follows the parent
	 */
	public default Vector2D transferMovement(int parentIndex, Vector2D movement) {
		return movement;
	}
}
