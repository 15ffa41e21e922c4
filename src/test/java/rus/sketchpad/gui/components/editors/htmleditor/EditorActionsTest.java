package rus.sketchpad.gui.components.editors.htmleditor;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.JTextArea;
import javax.swing.text.TextAction;

import org.junit.Test;

/** Job: the HTML source editors' toolbar actions edit the selection or the caret's place. */
public class EditorActionsTest {

    /** A tag button in an empty editor inserts the pair and puts the caret between the tags. */
    @Test
    public void tagInEmptyEditorPutsCaretInside() {
        JTextArea editor = new JTextArea();
        perform(new HtmlEditorHelper.TagWrappingAction("font-bold", "b"), editor);
        assertEquals("<b></b>", editor.getText());
        // Caret position 3 lies just after "<b>", between the two tags.
        assertEquals(3, editor.getCaretPosition());
    }

    /** Beautify marks the digit runs of the selection as subscript and keeps the rest. */
    @Test
    public void beautifySubscriptsDigitsOfTheSelection() {
        JTextArea editor = new JTextArea("AB12 and C3 too");
        editor.selectAll();
        perform(new PlainTextHelper.FormatSegmentNameAction("beautify"), editor);
        assertEquals("AB<sub>12</sub> and C<sub>3</sub> too", editor.getText());
    }

    private static void perform(TextAction action, JTextArea editor) {
        // The editor is the event's source, and TextAction takes its text component from the
        // event's source.
        action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, ""));
    }
}
