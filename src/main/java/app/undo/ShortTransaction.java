/*
 * Records undo steps for changes as they are made, then either hands them to its
 * TransactionManager on commit or undoes them itself on rollback. add performs each action at once
 * and keeps the inverse it returns, and createHandle puts marker handles in the same list. After
 * commit, toCompound turns the recorded steps into a CompoundAction and empties the list. Commit
 * and rollback both close the transaction, after which add and createHandle throw
 * IllegalStateException.
 */
package app.undo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import rus.sketchpad.control.Releasable;
import rus.sketchpad.helpers.IoUtils;

final class ShortTransaction implements Transaction {
    private final Releasable owner;
    private final TransactionManager manager;
    /**
     * Holds the inverses of applied actions and ActionHandle markers, in the order they were
     * added.
     */
    private final List commands = new ArrayList();
    private String description = null;
    private String detail = null;
    /**
     * Value supplied by the manager and given back through getState; this class never reads it.
     */
    private final Object state;
    /**
     * Commit or rollback clears this flag, and nothing sets it again.
     */
    private boolean active = true;

    protected ShortTransaction(TransactionManager manager, Releasable owner, 
                               Object state) {
        this.manager = manager;
        this.owner = owner;
        this.state = state;
    }

    public Releasable getOwner() {
        return owner;
    }

    /**
     * Uses one string for both description and detail, and returns false when both already equal
     * it.
     */
    public boolean setDescription(String description) {
        if (IoUtils.nullSafeEquals(description, this.description) && IoUtils.nullSafeEquals(description, detail))
            return false;

        this.description = description;
        detail = description;
        return true;
    }

    public boolean setDescriptions(String description, String detail) {
        if (IoUtils.nullSafeEquals(description, this.description) && IoUtils.nullSafeEquals(detail, this.detail))
            return false;

        this.description = description;
        this.detail = detail;
        return true;
    }

    /**
     * invert performs the passed action right away, and only the inverse it returns is stored for
     * rollback or commit.
     */
    public void add(UndoAction action) {
        assertActive();
        // сразу инвертируем
        commands.add(action.invert());
    }

    /**
     * Records a marker at its place in the list; toCompound and rollback both deactivate it.
     */
    public Deactivatable createHandle() {
        assertActive();
        ActionHandle handle = new ActionHandle(this);
        commands.add(handle);
        return handle;
    }

    /**
     * A second commit, or a commit after rollback, does nothing.
     */
    public void commit() {
        if (!active) return;
        active = false;
        manager.commit(this);
    }

    public void commitWithDescription(String description) {
        setDescription(description);
        commit();
    }

    /**
     * Like commit, this does nothing once the transaction is closed. Entries are handled last to
     * first: for [u1,h,u2] it runs u2, deactivates h, then runs u1, removing each, so the list is
     * empty before the manager is told.
     */
    public void rollback() {
        if (!active) return;
        active = false;

        // откатываем в обратном порядке добавления
        for (ListIterator iterator = commands
                .listIterator(commands.size()); iterator.hasPrevious();) {
            Object command = iterator.previous();
            if (command instanceof ActionHandle)
                ((ActionHandle)command).deactivate();
            else
                ((UndoAction)command).invert();

            // очищаем лист
            iterator.remove();
        }

        // сообщаем менеджеру
        manager.rollback(this);
    }


    /**
     * Handles are skipped; only recorded undo steps are checked.
     */
    public boolean affects(Object object) {
        for (Iterator i = commands.iterator(); i.hasNext();) {
            Object command = i.next();
            if (command instanceof UndoAction)
                if (((UndoAction)command).affects(object))
                    return true;
        }
        return false;
    }


    public boolean isActive() {
        return active;
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /**
     * Two distinct short transactions are never nested; any other transaction type decides for
     * itself, with the arguments swapped.
     */
    public boolean isSameOrNested(Transaction tx) {
        if (tx == this)
            return true;
        if (tx instanceof ShortTransaction)
            return false;
        else
            return tx.isSameOrNested(this);
    }

    public boolean isManagedBy(TransactionManager manager) {
        return manager == this.manager;
    }

    public void checkActive() {
        assertActive();	
    }

    private void assertActive() {
        if (!active)
            throw new IllegalStateException("Can't operate on closed transaction");
    }

    /**
     * Handles are deactivated and dropped, and undo steps move into the compound in the order they
     * were added, which CompoundAction.invert later runs backwards.
     */
    protected CompoundAction toCompound() {
        CompoundAction compound = new CompoundAction(commands.size());
        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            Object command = iterator.next();
            if (command instanceof ActionHandle)
                ((ActionHandle)command).deactivate();
            else
                compound.add((UndoAction)command);

        }
        // handed over to the compound: a committed transaction is empty, so it is not pending
        commands.clear();

        compound.setDescriptions(description, detail);

        return compound;
    }

    protected Object getState() {
        return state;
    }

    /**
     * Marker returned by createHandle; deactivate clears its flag.
     */
    private final class ActionHandle implements Deactivatable {
        private boolean active = true;
        private final ShortTransaction parent;

        public ActionHandle(ShortTransaction parent) {
            this.parent = parent;
        }

        private void deactivate() {
            this.active = false;
        }
    }

    @Override
    public String toString() {
        return "ShortTx("+manager+":"+owner+")";
    }
}
