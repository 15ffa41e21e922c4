/*
 * A composite command that applies the commands recorded in one transaction as a single step. Each
 * apply reverses the list and replaces each command with the inverse it returns, so the group is
 * its own inverse. The done flag flips on every apply and chooses which description is shown:
 * description when done, altDescription when undone. Groups cannot be merged.
 */
package rus.sketchpad.helpers.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import rus.sketchpad.helpers.Commons;

final class CommandGroup implements IUndoableCommand, UndoManager.IDescriptable
{
    private final List commands;
    private String description = null;
    private String altDescription = null;
    /**
     * True while the commands are in their forward, performed state.
     */
    private boolean done = true;

//------------------------------------------------------------------------------
    protected CommandGroup()
    {
        commands = new ArrayList();
    }

    protected CommandGroup(int size)
    {
        commands = new ArrayList();
    }

//------------------------------------------------------------------------------
    public boolean setDescription(String description)
    {
        // Returns false and changes nothing when both stored descriptions already equal the
        // argument; otherwise sets both to it and returns true.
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
        // Returns true only when at least one of the two descriptions actually changed.
        if (Commons.nullSafeEquals(description, this.description) &&
            Commons.nullSafeEquals(altDescription, this.altDescription)) {
            return false;
        }

        this.description = description;
        this.altDescription = altDescription;
        return true;
    }

//------------------------------------------------------------------------------
    public String getDescription()
    {
        String result = null;

        if (done) {
            result = this.description;
        } else {
            result = this.altDescription;
        }

        // The fallback text reads the first command, so it expects the group to hold at least one
        // command.
        if (result == null) {
            result = "in process:" + size() + " actions (" + commands.get(0) + "...)";
        }

        return result;
    }

//------------------------------------------------------------------------------
    public void addCommand(IUndoableCommand command)
    {
        commands.add(command);
    }

    public boolean empty()
    {
        return commands.isEmpty();
    }

    public int size()
    {
        return commands.size();
    }

//------------------------------------------------------------------------------
    public IUndoableCommand apply()
    {
        // Reversing before applying keeps undo and redo in the right order. For example, a group
        // recorded as [A,B,C] undoes as C,B,A and stores [C',B',A']. Redo then reverses that to
        // [A',B',C], runs it, and the original order is restored.
        Collections.reverse(commands);

        for(ListIterator iterator = commands.listIterator(); iterator.hasNext(); ) {
            IUndoableCommand command = (IUndoableCommand) iterator.next();
            command = command.apply();
            // Each command is replaced in place by the inverse it returned, ready for the next
            // apply.
            iterator.set(command);
        }

        done = !this.done;
        // The group returns itself, now holding the inverse commands, as its own inverse.
        return this;
    }

    public boolean isDirty(Object object)
    {
        for(Iterator iterator = commands.iterator(); iterator.hasNext(); ) {
            IUndoableCommand command = (IUndoableCommand) iterator.next();
            if (command.isDirty(object)) {
                return true;
            }
        }
        return false;
    }

    public boolean canMerge(IUndoableCommand target)
    {
        return false;
    }

    public IUndoableCommand merge(IUndoableCommand target)
    {
        throw new UnsupportedOperationException("Groups can't be merged");
    }
}
