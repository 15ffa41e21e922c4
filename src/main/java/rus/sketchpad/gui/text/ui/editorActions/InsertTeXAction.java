/*
 * Fills a format template with the selected LaTeX and a fresh placeholder id, inserts the result
 * at an EditorBox cursor, and moves the caret into that placeholder. The template takes the
 * selection as argument 1 and the id as argument 2.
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

public class InsertTeXAction extends TeXAction {

    private final static Log log = LogFactory.getLog(InsertTeXAction.class);

    /**
     * A String.format pattern: %1$s receives the selection and %2$s the placeholder id.
     */
    private final String template;

    public InsertTeXAction(String name, String template) {
        super(name);
        this.template = template;
    }

    public void actionPerformed(ActionEvent e) {
        RawTextPane tp = getEditor(e);
        TextCursor insertInto = tp.getTextCaret().getAssociatedCursor();
        if (!(insertInto instanceof EditorBox))
            return;
        EditorBox box = (EditorBox) insertInto;
        String use=template;
        String sel=selectedText(e,false);
        // With no selection the template is formatted twice. The first pass puts
        // \placeholder{%2$s} where the selection goes, and any %2$s already in the template
        // becomes "withoutId". The second pass fills in the id, so \frac{%1$s}{} becomes
        // \frac{\placeholder{7}}{} for id 7.
        if(sel.length()==0){
            //no selection
            use=String.format(use,"\\placeholder{%2$s}","withoutId");
        }
        String id = nextPlaceholderId();
        String s = String.format(use, sel, id);
        try {
            box.insertTeX(s);
            // The caret moves only if the inserted text holds a placeholder with this id;
            // otherwise it stays where insertion left it.
            moveCaretIntoPlaceholder(tp,id);
        } catch (TeXFormulaParser.TeXParseException t) {
            // The fully formatted TeX is logged, so the failing chunk is visible.
            log.warn(s, t);
            UIManager.getLookAndFeel().provideErrorFeedback(tp);
        }
    }
}
