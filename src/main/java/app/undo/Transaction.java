package app.undo;

import rus.sketchpad.control.Releasable;

/**
 * A transaction opened by a {@link TransactionManager} for an owner, who is asked to release it
 * when another one has to be opened.
 */
public interface Transaction extends Transaction2 {
    Releasable getOwner();

    /**
     * The manager calls this on its active transaction with a closing one; true ends the active
     * state.
     */
    boolean isSameOrNested(Transaction tx);

    boolean isManagedBy(TransactionManager manager);
}
