/*
 * A transaction that does not ask UndoManager for a real transaction until the first doCommand or
 * mark. commit, rollback and isDirty do nothing, or return false, while none has been opened, so
 * an unused lazy transaction leaves undo history untouched. Descriptions are held here and passed
 * to the real transaction only at commit. After a commit or rollback, the next command opens a new
 * real transaction.
 */
package rus.sketchpad.helpers.undo;

import rus.sketchpad.helpers.Commons;

final class LazyTransaction implements ITransaction
{
    private final Object owner;
    private final UndoManager undoManager;

    private String description = null;
    private String altDescription = null;
    private boolean ready = true;

    private ITransaction transaction = null;

    public LazyTransaction(UndoManager undoManager, Object owner)
    {
        this.undoManager = undoManager;
        this.owner = owner;
    }

    /**
     * Returns false without changes when both stored descriptions already equal the argument.
     */
    public boolean setDescription(String description)
    {
        if (Commons.nullSafeEquals(description, this.description) &&
            Commons.nullSafeEquals(description, this.altDescription)) {
            return false;
        }

        this.description = description;
        this.altDescription = description;
        return true;
    }

    public boolean setDescription(String description, String altDescription)
    {
        if (Commons.nullSafeEquals(description, this.description) &&
            Commons.nullSafeEquals(altDescription, this.altDescription)) {
            return false;
        }

        this.description = description;
        this.altDescription = altDescription;
        return true;
    }

    public void doCommand(IUndoableCommand command)
    {
        ensureActive();

        transaction.doCommand(command);
    }

    public ISavepoint mark()
    {
        ensureActive();

        return transaction.mark();
    }

    public void commit()
    {
        if (isActive()) {
            // The locally held descriptions replace any that were set on the inner transaction.
            transaction.setDescription(description, altDescription);
            transaction.commit();
            // Clearing the reference lets a later doCommand open a new transaction.
            transaction = null;
        }
    }

    public void commit(String description)
    {
        // With no active transaction the description is ignored and the stored one stays as it
        // was.
        if (isActive()) {
            setDescription(description);
            commit();
        }
    }

    public void rollback()
    {
        if (isActive()) {
            // Clearing after rollback returns this object to its idle state.
            transaction.rollback();
            transaction = null;
        }
    }

    public boolean isDirty(Object object)
    {
        if (isActive()) {
            return transaction.isDirty(object);
        } else {
            return false;
        }
    }

    private boolean isActive()
    {
        return transaction != null;
    }

    private void ensureActive()
    {
        if (transaction == null) {
            // Opened on demand; every command until the next commit or rollback goes to this same
            // transaction.
            transaction = undoManager.startTransaction(false);
        }
    }
}
