/*
 * Applies the font family named by the event's action command to the cursor, through a format that
 * sets only the font name.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.ui.RawTextPane;

/**
 * Changes the font family of the current format.
 */
public class FontActions$FontFamilyAction extends TeXAction {

    public FontActions$FontFamilyAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        String fontFamily = e.getActionCommand();
        // The event source must be a RawTextPane; no enabled or editable check is made here.
        RawTextPane editor = getEditor(e);

        FontFormat format = new FontFormat();
        format.setFontName(fontFamily);

        Caret2 caret = editor.getTextCaret();
        caret.getAssociatedCursor().setFormat(format);
    }
}
