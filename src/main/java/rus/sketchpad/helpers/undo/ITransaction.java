/*
 * Contract for one unit of undoable work: run commands with doCommand, optionally mark a
 * savepoint, then commit with a description or roll back.
 */
package rus.sketchpad.helpers.undo;

public interface ITransaction
{
    public boolean setDescription(String localizedDescription);
    public boolean setDescription(String localizedDescription, String localizedAlternativeDescription);

    public void doCommand(IUndoableCommand command);
    public ISavepoint mark();

    public void commit();
    public void commit(String localizedDescription);
    public void rollback();

    public boolean isDirty(Object object);
}
