/*
 * Callbacks fired when a transaction opens or closes and when the undo or redo stack changes.
 */
package rus.sketchpad.helpers.undo;

public interface IUndoManagerListener
{
    public void transactionOpened();
    public void transactionClosed();

    public void undoStackChanged();
    public void redoStackChanged();
}
