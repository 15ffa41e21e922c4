/*
 * Keeps bounded undo and redo stacks of command groups and coordinates the transactions that
 * record changes. A non-lazy transaction becomes the single active one. On commit its commands
 * become one group on the undo stack and the redo stack is cleared; on rollback it is just
 * dropped. undo pops groups, applies them and pushes the returned reverse commands onto the redo
 * stack, and redo does the opposite. Both are refused while a transaction is active. Listeners
 * hear about opened and closed transactions and about changes to either stack.
 */
package rus.sketchpad.helpers.undo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.Debug;

public final class UndoManager {
    /** An undo or redo step as the history lists show it. */
    public interface IDescriptable {
        public String getDescription();
    }

    private final static Log             LOG               = LogFactory.getLog(UndoManager.class);
    private final UndoCommandStack       undoStack;
    private final UndoCommandStack       redoStack;
    private ShortTransaction             activeTransaction = null;
    private final UndoListenersList      listeners         = new UndoListenersList(10);

    public UndoManager(int maxDepth) {
        this.undoStack = new UndoCommandStack(maxDepth);
        this.redoStack = new UndoCommandStack(maxDepth);

    }

    public List getUndoHistory() {
        return undoStack.getView();
    }

    public List getRedoHistory() {
        return redoStack.getView();
    }


    public ITransaction startTransaction() {
        return startTransaction(true);
    }

    public ITransaction startTransaction(boolean lazy) {
        if (!lazy) {
            if (activeTransaction != null)
                throw new IllegalStateException("Only one active transaction can exist in time\nCurrent tx " + formatCaller(activeTransaction));

            // The Exception is never thrown. It records the creating call stack, which
            // formatCaller prints when a second transaction or a mismatched commit or rollback is
            // attempted.
            activeTransaction = new ShortTransaction(this, new Exception());
            listeners.fireTransactionOpened();
            LOG.info("tx created");
            return activeTransaction;
        }
        // This path neither stores the transaction as active nor notifies listeners, and it makes
        // no check for an existing active transaction.
        return new LazyTransaction(this, new Exception());
    }

    /**
     * Reached from ShortTransaction.commit; the group is built from the transaction before the
     * active reference is cleared.
     */
    protected void commitTransaction(ITransaction transaction) {
        if (activeTransaction == null) throw new IllegalStateException("No active transaction to commit!");
        if (activeTransaction != transaction) throw new IllegalStateException("Only current tx may be commited!\nActive tx " + formatCaller(activeTransaction));

        undoStack.push(activeTransaction.getGroup());
        activeTransaction = null;
        LOG.info("tx commited");
        listeners.fireTransactionClosed();
        // A new change makes the redo history stale, so it is dropped; listeners hear about redo
        // only if it held something.
        if (!redoStack.empty()) {
            redoStack.clear();
            listeners.fireRedoStackChanged();
        }
        listeners.fireUndoStackChanged();
    }

    /**
     * Only clears the active reference; the transaction has already applied its own undo commands,
     * and neither stack changes.
     */
    protected void rollbackTransaction(ITransaction transaction) {
        if (activeTransaction == null) throw new IllegalStateException("No active transaction to rollback");
        if (activeTransaction != transaction) throw new IllegalStateException("Only current tx may be rolled back!\nActive tx " + formatCaller(activeTransaction));
        activeTransaction = null;
        LOG.info("tx rolled back");
        listeners.fireTransactionClosed();
    }


    public ITransaction getActiveTransaction() {
        return activeTransaction;
    }

    public boolean hasActiveTransaction() {
        return activeTransaction != null;
    }


    public boolean canUndo() {
        return canUndo(1);
    }

    /**
     * Callers should check this before undo(steps), because undo pops without checking.
     */
    public boolean canUndo(int steps) {
        return undoStack.size() >= steps;
    }

    public void undo() {
        undo(1);
    }

    /**
     * Each step moves one group from undo to redo through its reverse. A negative count skips the
     * loop but still fires both stack events.
     */
    public void undo(int steps) {
        if (steps == 0) {
            throw new IllegalStateException("Depth can't be 0");
        }
        if (hasActiveTransaction()) throw new IllegalStateException("Can't undo when active tx exists\nActive tx " + formatCaller(activeTransaction));
        IUndoableCommand undo;
        IUndoableCommand redo;
        for (int i = 0; i < steps; i++) {
            // If fewer groups remain than requested, pop throws partway through, leaving the
            // earlier steps applied and no events fired.
            undo = undoStack.pop();
            redo = undo.apply();
            redoStack.push(redo);
        }
        listeners.fireUndoStackChanged();
        listeners.fireRedoStackChanged();
    }


    public boolean canRedo() {
        return canRedo(1);
    }

    public boolean canRedo(int steps) {
        return redoStack.size() >= steps;
    }

    public void redo() {
        redo(1);
    }

    /**
     * Mirrors undo: reverse commands from redo groups go back onto the undo stack, with the same
     * partial-failure behaviour when too few remain.
     */
    public void redo(int steps) {
        if (steps == 0) {
            throw new IllegalStateException("Depth can't be 0");
        }
        if (hasActiveTransaction()) throw new IllegalStateException("Can't redo when active tx exists\nActive tx " + formatCaller(activeTransaction));
        IUndoableCommand redo;
        IUndoableCommand undo;
        for (int i = 0; i < steps; i++) {
            redo = redoStack.pop();
            undo = redo.apply();
            undoStack.push(undo);
        }
        listeners.fireUndoStackChanged();
        listeners.fireRedoStackChanged();
    }

    public void addChangeListener(IUndoManagerListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(IUndoManagerListener listener) {
        listeners.remove(listener);
    }

    private String formatCaller(ShortTransaction transaction) {
        // Relies on createdBy being the Exception that startTransaction passed in.
        Throwable source = (Throwable) transaction.getCreatedBy();
        return "created by:\n" + Debug.hierarchyLog(source);
    }

    /**
     * Checks the ring buffer: 100 pushes must give sizes 1 to 100, and a 101st push must keep the
     * view size equal to size(). The asserts run only when assertions are enabled.
     */
    public static void main(String[] args) {
        UndoCommandStack t = new UndoCommandStack(100);

        for (int i = 0; i < 100; i++) {
            t.push(new CommandGroup());
            assert (t.size() == i + 1) : "Stack:" + t.size() + " <> " + (i + 1);
        }

        t.push(new CommandGroup());
        List list = t.getView();
        assert (list.size() == t.size()) : "Stack:" + t.size() + " <> " + list.size();
    }

}
