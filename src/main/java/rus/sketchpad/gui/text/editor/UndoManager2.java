package rus.sketchpad.gui.text.editor;

import app.undo.TransactionListener;

import rus.sketchpad.gui.text.editor.modifications.DocumentModification;

/**
 * Interface, responsible of keeping track of all modifications of the
 * owner document and implementing undo/redo logic. Also records all such
 * changes as summary transactions, and notifies listeners of such events.
 * 
 * <p>
 * All modifications of the document MUST record themselves with the undo manager
 * when they are applied. When an undo/redo operation is invoked, each such modification
 * must be associated with an object, that knows how to undo itself, ie, a {@link DocumentModification}
 * instance.
 * </p>
 * <p>
 * Transactions provide several nested levels of grouping different modifications together,
 * so that atomic units can be undone/redone at once.
 * </p>
 * <p>
 * Note that a major part of the functionality, required for the text-editor to work properly,
 * is implemented not via this interface, but rather via {@link rus.sketchpad.gui.text.editor.modifications.PositionMapper}
 * objects, returned by all DocumentModification instances.  
 * </p>
 *
 */
public interface UndoManager2 {

    /**
     * Null object implementation, which does nothing but exist
     */
    public static final UndoManager2 NO_OP = new UndoManager2() {
        // Records nothing, so canUndo and canRedo always report false.
        public void recordModification(DocumentModification modification) {}
        public void undo() {}
        public void redo() {}
        public boolean canUndo() { return false; }
        public boolean canRedo() { return false; }
        public void beginTransaction() {}
        public void endTransaction() {}
        public boolean isTransactionRunning() { return false; }
        public void addListener(TransactionListener listener) {}
        public void removeListener(TransactionListener listener) {}
    };

    /**
     * To be invoked when a new change is being applied and
     * MUST be saved to be undone later
     * @param modification Description of the change to be undone
     */
    void recordModification(DocumentModification modification);

    /**
     * Undo and redo require that no transaction is running and that the matching can method
     * returns true.
     */
    void undo();
    void redo();
    
    boolean canUndo();
    boolean canRedo();

    /**
     * Calls nest; only the outermost begin and end pair opens and closes a transaction, and every
     * begin needs a matching end.
     */
    void beginTransaction();
    void endTransaction();
    boolean isTransactionRunning();    
    
    void addListener(TransactionListener listener);
    void removeListener(TransactionListener listener);
}
