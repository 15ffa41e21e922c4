package app.undo;

/**
 * The transaction as the controllers and dialogs see it: record changes (each one is carried out
 * when it is added), then commit them as one undo step or roll them back.
 */
public interface Transaction2 {
    /** Carries out the action and records its inverse. */
    void add(UndoAction action);

    /** Same as {@link #add(UndoAction)}. */
    default void execute(UndoAction action) {
        // All the aliases go through add, which is the only recording method an implementation
        // must supply.
        add(action);
    }

    /** Same as {@link #add(UndoAction)}. */
    default void addAction(UndoAction action) {
        add(action);
    }

    /** Same as {@link #add(UndoAction)}. */
    default void addChange(UndoAction action) {
        add(action);
    }

    boolean affects(Object object);

    /** Whether a recorded change touches the object. */
    default boolean contains(Object object) {
        return affects(object);
    }

    boolean setDescription(String description);

    /** Same as {@link #setDescription(String)}. */
    default boolean setName(String description) {
        return setDescription(description);
    }

    boolean setDescriptions(String description, String detail);

    /**
     * Handles are deactivated when the transaction is committed or rolled back past them.
     */
    Deactivatable createHandle();

    void commit();

    void commitWithDescription(String description);

    /** Same as {@link #commitWithDescription(String)}. */
    default void commit(String description) {
        commitWithDescription(description);
    }

    /** Same as {@link #commitWithDescription(String)}. */
    default void end(String description) {
        commitWithDescription(description);
    }

    /** Same as {@link #commitWithDescription(String)}. */
    default void setDescriptionAndCommit(String description) {
        commitWithDescription(description);
    }

    void rollback();

    boolean isActive();

    /**
     * An empty transaction leaves no undo step when the manager commits it.
     */
    boolean isEmpty();

    /** Throws IllegalStateException when the transaction is already closed. */
    void checkActive();
}
