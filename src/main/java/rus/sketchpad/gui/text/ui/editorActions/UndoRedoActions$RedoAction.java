/*
 * Redoes the last undone edit of the document; the action is enabled only while the undo manager
 * can redo.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.ui.RawTextPane;

public class UndoRedoActions$RedoAction extends TeXAction {

    private final RawTextPane editor;

    public UndoRedoActions$RedoAction(String name, RawTextPane editor) {
        super(name);
        this.editor = editor;
    }

    /**
     * Enabled state comes from the pane given at construction, while actionPerformed redoes
     * through the event's pane, so both must be the same.
     */
    public boolean isEnabled() {
        return editor.getDocument().getUndoManager().canRedo();
    }

    public void actionPerformed(ActionEvent e) {
        if (isEnabled())
            getEditor(e).getDocument().getUndoManager().redo();
    }

}
