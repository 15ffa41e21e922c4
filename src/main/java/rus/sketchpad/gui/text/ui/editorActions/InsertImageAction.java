/*
 * Inserts an \imageref command at the cursor, naming the action command's text escaped for TeX.
 * This happens only when the cursor is an EditorBox; other cursors are ignored.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import tex.EditorBox;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.ui.RawTextPane;

import app.colors.TexText;

public class InsertImageAction extends TeXAction {

    public InsertImageAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        String s = "\\imageref{" + TexText.escapeTex(e.getActionCommand()) + "}";
        RawTextPane tp = getEditor(e);
        TextCursor insertInto = tp.getTextCaret().getAssociatedCursor();
        if (!(insertInto instanceof EditorBox)) {
            return;
        }
        // A parse failure is caught and ignored, with no logging and no feedback to the user.
        try {
            ((EditorBox) insertInto).insertTeX(s);
        } catch (TeXFormulaParser.TeXParseException texPE) {
        }
    }


}
