/*
 * Presents another transaction under the Transaction interface without letting this wrapper close
 * it. Every call is passed on except commit and rollback, which do nothing, and
 * commitWithDescription, which only sets the description. The wrapped transaction stays open until
 * whoever holds it closes it.
 */
package app.undo;

import rus.sketchpad.control.Releasable;

public class TransactionWrapper 
    implements Transaction {
    private final Transaction tx;

    public TransactionWrapper(Transaction2 tx) {
        if (tx == null)
            throw new NullPointerException("tx can't be null");
        // The argument must also implement Transaction, otherwise this cast throws
        // ClassCastException.
        this.tx = (Transaction) tx;
    }

    public Releasable getOwner() {
        return tx.getOwner();
    }

    public boolean setDescription(String description) {
        return tx.setDescription(description);
    }

    public boolean setDescriptions(String description, String detail) {
        return tx.setDescriptions(description, detail);
    }

    public void add(UndoAction undoAction) {
        tx.add(undoAction);
    }

    public Deactivatable createHandle() {
        return tx.createHandle();
    }

    public void commit() {
        // skip
    }

    public void commitWithDescription(String description) {
        setDescription(description);
    }

    public void rollback() {
        // skip
    }

    public boolean affects(Object object) {
        return tx.affects(object);
    }

    public boolean isActive() {
        return tx.isActive();
    }

    public boolean isEmpty() {
        return tx.isEmpty();
    }

    /**
     * Passes the argument on unchanged, so the wrapped transaction is compared, not the wrapper.
     */
    public boolean isSameOrNested(Transaction tx) {
        return this.tx.isSameOrNested(tx);
    }

    public boolean isManagedBy(TransactionManager manager) {
        return tx.isManagedBy(manager);
    }

    public void checkActive() {
        tx.checkActive();
    }

    @Override
    public String toString() {
        return "TxWrapper("+tx+")";
    }
}
