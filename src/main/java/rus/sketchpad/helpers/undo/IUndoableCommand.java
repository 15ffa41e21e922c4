/*
 * A reversible action: apply performs it and returns the command that reverses it.
 */
package rus.sketchpad.helpers.undo;

public interface IUndoableCommand 
{
    public IUndoableCommand apply();

    public boolean isDirty(Object object);

    public boolean canMerge(IUndoableCommand target);
    public IUndoableCommand merge(IUndoableCommand target);
}
