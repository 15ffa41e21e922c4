package app.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.Releasable;

/**
 * Undo manager of one sheet: opens transactions, keeps the committed ones as undo steps (newest
 * first, at most maxDepth of them) and carries out undo and redo. At most one transaction is the
 * active one, whose owner is asked to release it before another is opened; transactions opened
 * as not active record and commit in the same way without blocking others.
 */
public class TransactionManager {
    private static final Log log = LogFactory.getLog(TransactionManager.class);

    /** An undo or redo step as the history lists show it. */
    public interface DescribedTransaction {
        String getDescription();
    }

    private final int maxDepth;
    private final LinkedList undoStack = new LinkedList();
    private final LinkedList redoStack = new LinkedList();
    private final TransactionListenerList listeners = new TransactionListenerList();
    private Transaction activeTransaction = null;
    private boolean busy = false;

    /**
     * maxDepth bounds each of the two stacks separately; 0 or less is refused.
     */
    public TransactionManager(int maxDepth) {
        if (maxDepth < 1)
            throw new IllegalArgumentException("maxDepth must be positive: " + maxDepth);
        this.maxDepth = maxDepth;
    }

    // ---------------------------------------------------------------- opening

    public Transaction openTransaction(Releasable owner) {
        return openTransaction(owner, true);
    }

    /**
     * Opens a transaction for the owner. An active one becomes the manager's active transaction,
     * which requires that no other is active.
     */
    public Transaction openTransaction(Releasable owner, boolean active) {
        if (owner == null)
            throw new NullPointerException("owner can't be null");
        // Transactions that are not active skip this check, so any number of them can be open
        // beside the active one.
        if (active && hasActiveTransaction())
            throw new IllegalStateException("Only one active transaction can exist at a time; active: " + activeTransaction);
        final ShortTransaction tx = new ShortTransaction(this, owner, Boolean.valueOf(active));
        if (active)
            setActive(tx);
        return tx;
    }

    /** An active transaction without owner of its own: releasing it commits what it holds. */
    public Transaction2 beginTransaction() {
        return beginTransaction(true);
    }

    public Transaction beginTransaction(boolean active) {
        // The owner must exist before the transaction is opened, so it learns its transaction
        // afterwards. A release before that commits nothing.
        final SelfOwner owner = new SelfOwner();
        final Transaction tx = openTransaction(owner, active);
        owner.tx = tx;
        return tx;
    }

    public Transaction2 startTransaction(boolean active) {
        return beginTransaction(active);
    }

    public Transaction2 createTransaction(boolean active) {
        return beginTransaction(active);
    }

    public Transaction createTransaction(Releasable owner, boolean active) {
        return openTransaction(owner, active);
    }

    /** A transaction for the owner that is not the active one and stays open across its undo steps. */
    public UndoTransaction createTransaction(Releasable owner) {
        // Not made the active transaction here.
        return new UndoTransaction(this, owner);
    }

    // ---------------------------------------------------------------- active transaction

    public boolean hasActiveTransaction() {
        return activeTransaction != null;
    }

    public boolean isInTransaction() {
        return hasActiveTransaction();
    }

    /** Whether changes are being recorded into the active transaction. */
    public boolean isRecording() {
        return isInTransaction();
    }

    /** Whether undo and redo have to wait: a transaction is open or a step is being carried out. */
    public boolean isLocked() {
        // busy is true only inside move, so isLocked can be true with no transaction open.
        return isInTransaction() || busy;
    }

    public Transaction getActiveTransaction() {
        return activeTransaction;
    }

    /** Whether the transaction was opened by this manager and is still open (not committed or rolled back). */
    public boolean ownsTransaction(Transaction2 tx) {
        return tx instanceof Transaction && ((Transaction) tx).isManagedBy(this) && tx.isActive();
    }

    /** Makes an open transaction of this manager the active one. */
    public void activateTransaction(Transaction2 tx) {
        // Null or closed transactions are ignored, not refused.
        if (tx == null || !tx.isActive())
            return;
        if (!ownsTransaction(tx))
            throw new IllegalArgumentException("Transaction " + tx + " is not managed by " + this);
        final Transaction transaction = (Transaction) tx;
        if (activeTransaction != null) {
            // Activating the active one again, or one nested in it, changes nothing.
            if (activeTransaction.isSameOrNested(transaction))
                return;
            throw new IllegalStateException("Only one active transaction can exist at a time; active: " + activeTransaction);
        }
        setActive(transaction);
    }

    /** The transaction stays open but stops being the active one. */
    public void releaseTransaction(Transaction2 tx) {
        // Releasing a transaction that is neither the active one nor nested in it does nothing.
        if (tx instanceof Transaction && activeTransaction != null && activeTransaction.isSameOrNested((Transaction) tx))
            clearActive();
    }

    public void removeTransaction(Transaction2 tx) {
        releaseTransaction(tx);
    }

    private void setActive(Transaction tx) {
        activeTransaction = tx;
        log.debug("tx opened " + tx);
        listeners.fireTransactionOpened();
    }

    private void clearActive() {
        log.debug("tx closed " + activeTransaction);
        activeTransaction = null;
        listeners.fireTransactionClosed();
    }

    // ---------------------------------------------------------------- called by transactions

    /** Stores the committed changes as one undo step; a new step drops the redo history. */
    void commit(ShortTransaction tx) {
        // The active state ends before the empty check, so even an empty commit fires the closed
        // event.
        if (activeTransaction != null && activeTransaction.isSameOrNested(tx))
            clearActive();
        // An empty commit adds no step and keeps the redo history.
        if (tx.isEmpty())
            return;
        undoStack.addFirst(tx.toCompound());
        // Example: with maxDepth 3 and three steps stored, a fourth commit drops the oldest.
        while (undoStack.size() > maxDepth)
            undoStack.removeLast();
        // The redo event fires only when steps were actually dropped.
        if (!redoStack.isEmpty()) {
            redoStack.clear();
            listeners.fireRedoStackChanged();
        }
        listeners.fireUndoStackChanged();
    }

    /** The transaction has already taken its changes back. */
    void rollback(ShortTransaction tx) {
        if (activeTransaction != null && activeTransaction.isSameOrNested(tx))
            clearActive();
    }

    // ---------------------------------------------------------------- undo / redo

    public boolean canUndo() {
        return canUndo(1);
    }

    public void undo() {
        undo(1);
    }

    public boolean canUndo(int depth) {
        return depth > 0 && undoStack.size() >= depth;
    }

    public boolean canRedo(int depth) {
        return depth > 0 && redoStack.size() >= depth;
    }

    public void undo(int depth) {
        move(undoStack, redoStack, depth);
    }

    public void redo(int depth) {
        move(redoStack, undoStack, depth);
    }

    /** Inverts the newest <tt>depth</tt> steps of one stack, moving them onto the other. */
    private void move(LinkedList from, LinkedList to, int depth) {
        // Both checks come before busy is set, so a refused call changes nothing.
        if (hasActiveTransaction())
            throw new IllegalStateException("Can't undo/redo while transaction " + activeTransaction + " is open");
        // A depth of 0 or below passes this check and moves nothing, though both events still
        // fire.
        if (depth > from.size())
            throw new IllegalArgumentException("Only " + from.size() + " steps available, " + depth + " requested");
        busy = true;
        try {
            for (int i = 0; i < depth; i++) {
                final UndoAction step = (UndoAction) from.removeFirst();
                // invert returns the step that reverses it, and that step goes onto the other
                // stack. Undoing two steps moves them newest first, so the next redo is the last
                // step undone.
                to.addFirst(step.invert());
            }
            // Only the target stack can have grown here; the source only shrank.
            while (to.size() > maxDepth)
                to.removeLast();
        } finally {
            // Reset even if an invert throws. In that case the events below don't fire.
            busy = false;
        }
        // Fired after busy is cleared, so listeners see an unlocked manager.
        listeners.fireUndoStackChanged();
        listeners.fireRedoStackChanged();
    }

    /** True while an undo or redo is being carried out. */
    public boolean isBusy() {
        return busy;
    }

    /** Undo steps, newest first; each is a {@link DescribedTransaction}. */
    public List getUndoHistory() {
        // A snapshot: later undo or redo steps don't change a list already returned.
        return Collections.unmodifiableList(new ArrayList(undoStack));
    }

    /** Redo steps, next first; each is a {@link DescribedTransaction}. */
    public List getRedoHistory() {
        return Collections.unmodifiableList(new ArrayList(redoStack));
    }

    // ---------------------------------------------------------------- listeners

    public void addTransactionListener(TransactionListener listener) {
        listeners.addListener(listener);
    }

    public void removeTransactionListener(TransactionListener listener) {
        listeners.removeListener(listener);
    }

    /** Forgets both histories and the listeners; an open transaction is left to its owner. */
    public void destroy() {
        undoStack.clear();
        redoStack.clear();
        // The active transaction is dropped without a closed event; the listeners are cleared next
        // in any case.
        activeTransaction = null;
        listeners.clear();
    }

    @Override
    public String toString() {
        return "TxManager@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Owner of a transaction opened without one: asked to release, it commits the transaction. */
    private static final class SelfOwner implements Releasable {
        private Transaction tx;

        /**
         * Always reports success, whether or not a transaction was set.
         */
        public boolean release() {
            if (tx != null)
                tx.commit();
            return true;
        }

        @Override
        public String toString() {
            return "SelfOwner@" + Integer.toHexString(System.identityHashCode(this));
        }
    }
}
