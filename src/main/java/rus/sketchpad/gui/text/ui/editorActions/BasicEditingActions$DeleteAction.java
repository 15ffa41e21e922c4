/*
 * Forward-deletion counterpart of backspace. It removes the selection if there is one and
 * otherwise calls the caret's delete. It then re-applies italic formatting to the caret's
 * container, all within one cursor transaction.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.ui.RawTextPane;

/**
 * TextPane specific action - deletion
 */
public class BasicEditingActions$DeleteAction extends TeXAction {

    public BasicEditingActions$DeleteAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        RawTextPane editor = getEditor(e);
        boolean isEnabled = isEnabled() &&
                editor != null &&
                editor.isEditable() &&
                editor.isEnabled();

        if (isEnabled) {
            Caret2 caret = editor.getTextCaret();
            TextCursor cursor = caret.getAssociatedCursor();
            // The deletion and the italic pass both fall inside this transaction, which closes
            // only after formatting.
            cursor.beginTransaction();

            if (caret.hasSelection()) {
                caret.deleteSelection();
            } else {
                caret.delete();
            }
            // The caret position is read after the deletion, so the container formatted is the one
            // the caret now sits in.
            ItalicFormatter.applyItalic(cursor.getCaretPosition().block.getContainer());
            cursor.endTransaction();
        }
    }
}
