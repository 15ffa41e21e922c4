package app.undo;

/**
 * A change recorded by a transaction. {@link #invert()} carries the change out and returns the
 * action that takes it back, so undo and redo are each one more invert.
 */
public interface UndoAction {
    /**
     * Carries the change out now; calling invert on the returned action takes it back.
     */
    UndoAction invert();

    /** Whether this change touches the given object. */
    boolean affects(Object object);
}
