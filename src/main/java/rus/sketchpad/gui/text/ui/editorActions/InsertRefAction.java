/*
 * Inserts \ref at the cursor, using the action command escaped for TeX as the label. This happens
 * only when the cursor is an EditorBox; other cursors are ignored.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;

import tex.EditorBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.ui.RawTextPane;

import app.colors.TexText;

/**
 * Action to insert \ref{label}
 */
public class InsertRefAction extends TeXAction {

    /**
     * Logger used only to record parse failures of the inserted reference.
     */
    private final static Log log = LogFactory.getLog(InsertRefAction.class);

    public InsertRefAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        RawTextPane tp = getEditor(e);
        TextCursor insertInto = tp.getTextCaret().getAssociatedCursor();
        if (!(insertInto instanceof EditorBox)) {
            return;
        }
        EditorBox box = (EditorBox) insertInto;
        String label = TexText.escapeTex(e.getActionCommand());
        // Formatting with "%s" yields the escaped label unchanged.
        String cite = String.format("%s", label);

        String s = "\\ref{"+cite+"}";
        // A parse failure is logged as a warning and reported through the look and feel's error
        // feedback on the pane instead of being thrown.
        try {
            box.insertTeX(s);
        } catch (TeXFormulaParser.TeXParseException t) {
            log.warn("", t);
            UIManager.getLookAndFeel().provideErrorFeedback(tp);
        }
    }



}
