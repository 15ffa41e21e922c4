package app.undo;

import rus.sketchpad.control.Releasable;

/**
 * A transaction that a tool keeps for as long as it works on a sheet and hands on to the objects
 * and frames it works with. Each commit or rollback ends one undo step; the next change opens the
 * next step, so the transaction never closes.
 */
public class UndoTransaction implements Transaction {
    private final TransactionManager manager;
    private final Releasable owner;
    /** The step in progress, or null between steps. */
    private Transaction step = null;

    UndoTransaction(TransactionManager manager, Releasable owner) {
        this.manager = manager;
        this.owner = owner;
    }

    /**
     * Opens a step on the first change only, so a commit or rollback with no change in between
     * opens nothing.
     */
    private Transaction step() {
        if (step == null)
            step = manager.openTransaction(owner, false);
        return step;
    }

    public Releasable getOwner() {
        return owner;
    }

    public boolean setDescription(String description) {
        return step().setDescription(description);
    }

    public boolean setDescriptions(String description, String detail) {
        return step().setDescriptions(description, detail);
    }

    public void add(UndoAction action) {
        step().add(action);
    }

    public Deactivatable createHandle() {
        return step().createHandle();
    }

    public void commit() {
        if (step != null)
            step.commit();
        // Cleared even when no step was open, so the next change always opens a fresh step.
        step = null;
    }

    public void commitWithDescription(String description) {
        // setDescription opens a step if none is open, so this commits a step even when no action
        // was recorded.
        setDescription(description);
        commit();
    }

    public void rollback() {
        if (step != null)
            step.rollback();
        step = null;
    }

    public boolean affects(Object object) {
        // False between steps: nothing of the closed steps is asked.
        return step != null && step.affects(object);
    }

    /**
     * Always active: the transaction outlives every step.
     */
    public boolean isActive() {
        return true;
    }

    public boolean isEmpty() {
        return step == null || step.isEmpty();
    }

    public boolean isSameOrNested(Transaction tx) {
        // The step in progress counts as nested in this transaction; steps already ended do not.
        return tx == this || (step != null && tx == step);
    }

    public boolean isManagedBy(TransactionManager manager) {
        return manager == this.manager;
    }

    /**
     * Nothing to check, since the transaction never closes.
     */
    public void checkActive() {
    }

    @Override
    public String toString() {
        return "UndoTx(" + manager + ":" + owner + ")";
    }
}
