/*
 * Sets one fixed alignment, chosen at construction, on every paragraph touched by the caret's
 * cursor each time the action fires.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import app.textnav.TeXEditor;
import app.textnav.TextStructures;

import java.awt.event.ActionEvent;
import java.util.Collection;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;

public class AlignmentAction extends TeXAction {

    private final AlignmentFormat.Alignment alignment;

    public AlignmentAction(String name, AlignmentFormat.Alignment alignment) {
        super(name);
        this.alignment = alignment;
    }

    public void actionPerformed(ActionEvent e) {
        TextCursor cursor = getEditor(e).getTextCaret().getAssociatedCursor();
        // The cursor is cast to TeXEditor, so a cursor of any other type throws ClassCastException
        // before any paragraph changes.
        Collection<Paragraph> paragraphs = TextStructures.affectedParagraphs((TeXEditor) cursor);
        for (Paragraph paragraph : paragraphs) {
            paragraph.getFormat().setAlignment(alignment);
        }
    }
}
