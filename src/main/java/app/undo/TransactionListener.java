/*
 * Callbacks that TransactionListenerList fires when transactions open or close and when the undo
 * or redo stack changes.
 */
package app.undo;

public interface TransactionListener {
    public void transactionOpened();
    public void transactionClosed();
    public void undoStackChanged();
    public void redoStackChanged();
}
