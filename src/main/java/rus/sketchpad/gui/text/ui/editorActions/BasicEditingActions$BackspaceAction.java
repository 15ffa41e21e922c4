/*
 * Deletes backward from the caret, or removes the selection if there is one, inside a single
 * cursor transaction. It then re-runs italic formatting on the container of the caret's block.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.ui.RawTextPane;

public class BasicEditingActions$BackspaceAction extends TeXAction {

    public BasicEditingActions$BackspaceAction(String name) {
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
            // The transaction opens before the deletion and closes after the italic pass, so both
            // edits fall between the same begin and end calls.
            cursor.beginTransaction();

            if (caret.hasSelection()) {
                caret.deleteSelection();
            } else {
                caret.backspace();
            }
            // The caret position is read after the deletion, so the container formatted is the one
            // the caret ends up in.
            ItalicFormatter.applyItalic(cursor.getCaretPosition().block.getContainer());
            cursor.endTransaction();
        }
    }

}
