/*
 * Applies the font size given by the event's action command to the cursor, through a format that
 * sets only the size.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.ui.RawTextPane;

/**
 * Changes the font size of the current format.
 */
public class FontActions$FontSizeAction extends TeXAction {

    public FontActions$FontSizeAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        // The action command must be a decimal integer such as "12"; anything else throws
        // NumberFormatException before any change is made.
        int fontSize = Integer.parseInt(e.getActionCommand());
        RawTextPane editor = getEditor(e);

        FontFormat format = new FontFormat();
        format.setFontSize(fontSize);

        Caret2 caret = editor.getTextCaret();
        caret.getAssociatedCursor().setFormat(format);
    }
}
