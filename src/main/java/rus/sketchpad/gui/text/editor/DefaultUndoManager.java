/*
 * Keeps undo and redo stacks of DocumentModification objects and groups whatever is recorded
 * inside nested transactions into one composite entry, pushed when the outermost transaction ends.
 * Undo pops an entry and undoes it, and the inverse changes recorded meanwhile go to the redo
 * stack. Redo undoes those entries, which sends their inverses back to the undo stack. A fresh
 * edit outside undo and redo clears the redo stack, and listeners hear of transaction and stack
 * changes.
 */
package rus.sketchpad.gui.text.editor;

import java.util.Stack;

import app.undo.TransactionListener;
import app.undo.TransactionListenerList;

import rus.sketchpad.gui.text.editor.modifications.DocumentModification;
import rus.sketchpad.gui.text.editor.modifications.PositionMapper;

public class DefaultUndoManager implements UndoManager2 {

    private final Stack undoStack = new Stack();
    private final Stack redoStack = new Stack();
    private boolean undoing = false;
    private boolean redoing = false;
    private int transactionDepth = 0;
    /**
     * Non-null only while transactionDepth is positive.
     */
    private CompositeModification compositeModification = null;

    private final TransactionListenerList listeners = new TransactionListenerList();

    /**
     * Outside a transaction the change becomes its own stack entry; inside one it joins the open
     * composite.
     */
    public void recordModification(DocumentModification modification) {
        if(0 == transactionDepth)
            addModification(modification);
        else
            compositeModification.add(modification);
    }

    public void undo() {
        assert 0 == transactionDepth : "Can not undo changes when the document is being edited";
        assert ! undoStack.isEmpty() : "No changes to undo";
        // While set, recorded modifications are routed to the redo stack.
        undoing = true;
        ((DocumentModification)undoStack.pop()).undo();
        undoing = false;
    }

    public void redo() {
        assert 0 == transactionDepth : "Can not redo changes when the document is being edited";
        assert ! redoStack.isEmpty() : "No changes to redo";
        redoing = true;
        ((DocumentModification)redoStack.pop()).undo();
        redoing = false;
    }

    public boolean canUndo() {
        return ! undoStack.isEmpty();
    }

    public boolean canRedo() {
        return ! redoStack.isEmpty();
    }

    public void addListener(TransactionListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(TransactionListener listener) {
        listeners.removeListener(listener);
    }

    public void beginTransaction() {
        ++ transactionDepth;
        // Only the outermost begin opens a composite and fires the event.
        if(1 == transactionDepth) {
            compositeModification = new CompositeModification();
            listeners.fireTransactionOpened();
        }
    }

    public void endTransaction() {
        assert 0 != transactionDepth : "Document is not being edited";
        -- transactionDepth;
        if(0 == transactionDepth) {
            // Pushed even if nothing was recorded.
            addModification(compositeModification);
            compositeModification.compact();
            compositeModification = null;
            listeners.fireTransactionClosed();
        }
    }

    public boolean isTransactionRunning() {
        return 0 != transactionDepth;
    }

    private void addModification(DocumentModification modification) {
        if(undoing) {
            redoStack.push(modification);
            listeners.fireRedoStackChanged();
        } else {
            undoStack.push(modification);
            listeners.fireUndoStackChanged();
        }
        // Only fresh edits drop the redo history.
        if(! undoing && ! redoing) {
            redoStack.clear();
            listeners.fireRedoStackChanged();
        }
    }

    /**
     * A stack, so undo reverts the parts in reverse order of recording.
     */
    private class CompositeModification extends DocumentModification {

        private final Stack modifications = new Stack();

        public CompositeModification() {
            super(DefaultUndoManager.this);
        }

        public void add(DocumentModification modification) {
            modifications.push(modification);
        }

        public void compact() {
            modifications.trimToSize();
        }

        @Override
        public PositionMapper getPositionMapper() {
            throw new IllegalArgumentException("CompositeModification is internal to DefaultUndoManager and should not be used by anyone else");
        }

        @Override
        public void undo() {
            // The wrapping transaction gathers the inverses these undos record into one composite
            // on the other stack; popping leaves this entry empty.
            DefaultUndoManager.this.beginTransaction();
            while(! modifications.isEmpty())
                ((DocumentModification)modifications.pop()).undo();
            DefaultUndoManager.this.endTransaction();
        }
    }
}
