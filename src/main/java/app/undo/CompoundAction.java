/*
 * Groups the undo steps a transaction recorded into one step for its manager. Inverting runs the
 * members in reverse order and replaces each with the inverse it returns. The same object
 * therefore flips between undo and redo in place.
 */
package app.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import rus.sketchpad.helpers.IoUtils;

final class CompoundAction implements UndoAction, TransactionManager.DescribedTransaction {
    private final List commands;
    private String description = null;
    private String detail = null;
    /**
     * True in the original direction; each invert toggles it, which decides whether getDescription
     * shows the description or the detail.
     */
    private boolean done = true;

    protected CompoundAction() {
        commands = new ArrayList();
    }

    protected CompoundAction(int capacity) {
        commands = new ArrayList();
    }

    /**
     * Returns false and keeps the old values when both strings are already equal, with null equal
     * to null.
     */
    public boolean setDescriptions(String description, String detail) {
        if (IoUtils.nullSafeEquals(description, this.description) && IoUtils.nullSafeEquals(detail, this.detail))
            return false;

        this.description = description;
        this.detail = detail;
        return true;
    }

    public String getDescription() {
        // description before inversion, detail after it
        String description = done ? this.description : detail;

        if (description != null)
            return description;

        if (empty())
            return "in process (empty)";
        else
            return "in process:"+size()+" actions ("+commands.get(0)+"...)";
    }


    public void add(UndoAction action) {
        commands.add(action);
    }

    public boolean empty() {
        return commands.isEmpty();
    }

    public int size() {
        return commands.size();
    }


    /**
     * Members run last to first. For undo steps [u1,u2,u3], the first call runs u3, u2, u1 and
     * leaves [r3,r2,r1]; the next call reverses the list to [r1,r2,r3] and runs them in the
     * original order. It returns this object, not a copy.
     */
    public UndoAction invert() {
        Collections.reverse(commands);
        for (ListIterator lIter = commands
                .listIterator(); lIter.hasNext();)
            lIter.set(((UndoAction)lIter.next()).invert());

        done = !done;
        return this;
    }

    public boolean affects(Object object) {
        for (Iterator i = commands.iterator(); i.hasNext();)
            if (((UndoAction)i.next()).affects(object))
                return true;
        return false;
    }

}
