/*
 * Collects the undo commands produced while changes are applied inside one transaction, together
 * with savepoint markers, in the order they happened. doCommand applies a command and keeps the
 * undo command it returns, and mark inserts a savepoint that can later unwind everything recorded
 * after it. commit hands the transaction to the UndoManager, which calls getGroup to turn the list
 * into one CommandGroup on the undo stack. rollback applies the stored undo commands newest first,
 * then tells the manager to drop its active transaction. Once commit or rollback has cleared
 * active, doCommand, mark and savepoint rollback all throw.
 */
package rus.sketchpad.helpers.undo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import rus.sketchpad.helpers.Commons;

final class ShortTransaction implements ITransaction {
    /**
     * Holds undo commands returned by apply and ShortTransactionSavepoint markers in call order;
     * the code below tells them apart with instanceof.
     */
    private final List        commands = new ArrayList();
    private final UndoManager manager;

    private String            description = null;
    private String            details     = null;
    private final Object      createdBy;
    private boolean           active      = true;

    protected ShortTransaction(UndoManager manager, Object createdBy) {
        this.manager = manager;
        this.createdBy = createdBy;
    }

    public boolean setDescription(String description) {
        // This form sets details to the same text, so it counts as no change only when both fields
        // already equal it. Example: description "Move" with details "Move object";
        // setDescription("Move") returns true and sets details to "Move".
        if (Commons.nullSafeEquals(description, this.description) && Commons.nullSafeEquals(description, details)) return false;

        this.description = description;
        this.details = description;

        return true;
    }

    public boolean setDescription(String description, String details) {
        if (Commons.nullSafeEquals(description, this.description) && Commons.nullSafeEquals(details, this.details)) return false;

        this.description = description;
        this.details = details;

        return true;
    }

    public void doCommand(IUndoableCommand command) {
        checkActive();
        // apply performs the change and returns the command that reverts it; only that reverting
        // command is kept.
        IUndoableCommand undoAction = command.apply();
        commands.add(undoAction);
    }

    public ISavepoint mark() {
        checkActive();
        // The savepoint sits in commands itself, so its index marks where a savepoint rollback
        // must stop.
        ShortTransactionSavepoint savepoint = new ShortTransactionSavepoint(this, this);
        commands.add(savepoint);
        return savepoint;
    }

    final void rollbackSavepoint(ShortTransactionSavepoint savepoint) {
        checkActive();

        if (savepoint.transaction != this) throw new IllegalStateException("Savepoint is not applicable to the current group:" + savepoint.transaction + " <> " + this);
        // ShortTransactionSavepoint defines no equals, so this finds this very instance.
        int spindex = commands.indexOf(savepoint);
        if (spindex < 0) throw new IllegalStateException("Can't find savepoint " + savepoint);
        Object cmd;
        // Walks from the newest entry down to and including the savepoint, undoing commands and
        // deactivating any later savepoints so they can't be used afterwards. Example: [c1, sp,
        // c2, c3] undoes c3, then c2, removes sp and leaves [c1].
        for (int i = commands.size() - 1; i >= spindex; i--) {
            cmd = commands.get(i);
            if (cmd instanceof ShortTransactionSavepoint) {
                ((ShortTransactionSavepoint) cmd).deactivate();
            }
            else {
                IUndoableCommand undo = (IUndoableCommand) cmd;
                undo.apply();
            }
            commands.remove(i);
        }
    }

    public void commit() {
        // Marked inactive first, so nothing more can be recorded; the manager then reads the list
        // through getGroup.
        active = false;
        manager.commitTransaction(this);
    }

    public void commit(String description) {
        setDescription(description);
        commit();
    }

    /**
     * After undoing, it calls the manager, which clears its active transaction without touching
     * the undo or redo stacks.
     */
    public void rollback() {
        active = false;
        // must run undo commands in reversed order
        Object cmd;
        ListIterator iter = commands.listIterator(commands.size()); // Create a ListIterator
                                                                    // (descending iterator)
        // that starts from the last
        // element
        while (iter.hasPrevious()) {
            cmd = iter.previous();
            if (cmd instanceof ShortTransactionSavepoint) {
                ((ShortTransactionSavepoint) cmd).deactivate();
            } else {
                IUndoableCommand undo = (IUndoableCommand) cmd;
                undo.apply();
            }
            // Removing each entry as it is undone leaves the list empty.
            iter.remove();
        }
        manager.rollbackTransaction(this);
    }

    /**
     * True as soon as any stored undo command reports the target dirty; savepoints are skipped.
     */
    public boolean isDirty(Object target) {
        Iterator iter = commands.iterator();
        IUndoableCommand cmd;
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof IUndoableCommand) {
                cmd = (IUndoableCommand) next;
                if (cmd.isDirty(target)) return true;
            }
        }
        return false;
    }

    private void checkActive() {
        if (!active) throw new IllegalStateException("Can't operate on unactive transaction");
    }

    
    /**
     * Builds the group in recording order with savepoints dropped. A savepoint handed out earlier
     * can no longer roll back once its commands belong to the undo stack.
     */
    protected CommandGroup getGroup() {
        CommandGroup group = new CommandGroup(commands.size());
        Iterator iter = commands.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof ShortTransactionSavepoint) {
                ((ShortTransactionSavepoint) item).deactivate(); // deactivate to prevent
                                                                    // rollbackSavepoint
            } else {
                group.addCommand((IUndoableCommand) item);
            }
        }
        group.setDescription(description, details);
        return group;
    }

    protected Object getCreatedBy() {
        return createdBy;
    }
}
