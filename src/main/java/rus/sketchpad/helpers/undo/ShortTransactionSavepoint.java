/*
 * Marks a position in a ShortTransaction's command list. rollback hands itself back to that
 * transaction to undo everything recorded after it, and throws once the transaction has
 * deactivated it.
 */
package rus.sketchpad.helpers.undo;

final class ShortTransactionSavepoint implements ISavepoint {
    private boolean active;
    final ShortTransaction transaction;
    final ShortTransaction owner;

    public ShortTransactionSavepoint(ShortTransaction owner, ShortTransaction transaction) {
        this.owner = owner;
        this.active = true;
        this.transaction = transaction;
    }

    final void deactivate() {
        this.active = false;
    }

    public void rollback() {
        if (!active) throw new IllegalStateException("Can't rollback inactive savepoint");
        transaction.rollbackSavepoint(this);
    }
}
