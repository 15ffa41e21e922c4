/*
 * Wraps the current selection in TeX math mode, or inserts an empty math-mode placeholder when
 * nothing is selected. The selection is first serialized as plain text and trimmed. Text with any
 * non-letter, non-digit character is laid out by ExpressionFormatter and written back as LaTeX.
 * Purely alphanumeric text is escaped and wrapped in dollar signs, with letter-digit pairs made
 * into subscripts. Nothing happens when the caret is already inside a structure.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import app.textnav.TeXEditor;
import app.textnav.TextStructures;

import java.awt.event.ActionEvent;

import tex.EditorBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.input.ExpressionFormatter;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.gui.text.serialization.PlainTextSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.ui.RawTextPane;

import app.colors.TexText;

public class InsertMathModeAction extends TeXAction {

    private static final Log log = LogFactory.getLog(InsertMathModeAction.class);

    public InsertMathModeAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        RawTextPane tp = getEditor(e);
        TextCursor insertInto = tp.getTextCaret().getAssociatedCursor();
        // Unlike the insert actions, which return quietly, this one throws for any cursor that is
        // not an EditorBox.
        if (!(insertInto instanceof EditorBox)) {
            throw new RuntimeException("InsertMathMode is intended to be used with TeX documents only!");
        }

        // Math mode is not nested: a caret already inside a structure ends the action.
        if (TextStructures.isInsideStructure(insertInto.getCaretPosition().block)) {
            return;
        }
        // Plain text serialization of the current selection
        TeXEditor ted = (TeXEditor) insertInto;
        PlainTextSerializer s = new PlainTextSerializer();
        try {
            ted.serializeSelection(s);
        } catch (SerializationException se) {
            log.error("Error in serialization: ", se);
            throw new RuntimeException(se);
        }
        // Because the text is trimmed, a selection of only whitespace counts as empty.
        String selection = s.getResult().trim();

        // if empty selection => insert empty math mode
        if (0 == selection.length()) {
            try {
                // The id is taken before insertion so the caret can find the same placeholder
                // afterwards; for example, id "4" inserts $\placeholder{4}$.
                String id = nextPlaceholderId();
                ted.insertTeX(String.format("$\\placeholder{%1$s}$", id));
                moveCaretIntoPlaceholder(tp, id);
                return;
            } catch (TeXFormulaParser.TeXParseException pe) {
                log.error("Failed to parse known to be correct TeX chunk!");
                throw new RuntimeException(pe);
            }
        }

        // A selection with non-alphanumeric characters is laid out as an expression;
        // any failure falls back to the plain conversion below.
        try {
            // The variable plain is true when layout is wanted: "a+b" contains '+' and is laid
            // out, while "x2" is not.
            boolean plain = containsNonAlphanumeric(selection);
            if (plain) {
                MathModeBlock mathmode = ExpressionFormatter.layoutBox(selection, getEditor(e).getDocument().getNamesResolver(), null);
                LatexSerializer latex = new LatexSerializer();
                // The whole block is serialized, from offset 0 to its length.
                latex.serialize(mathmode, 0, mathmode.length());
                ted.insertTeX(latex.getResult());
                return;
            }
        } catch (Exception ex) {
        }

        // Reached for alphanumeric selections and whenever layout, serialization or insertion
        // above threw. After escaping, the regex turns a letter followed by digits, such as x12,
        // into {x}_{12}.
        try {
            // wrap in math mode, turning a letter followed by digits into a subscript
            selection = "$" + TexText.escapeTex(selection).replaceAll("(\\p{Alpha})(\\d+)", "{$1}_{$2}") + "$";
            ted.insertTeX(selection);
        } catch (TeXFormulaParser.TeXParseException tpe) {
            throw new RuntimeException("Failed to parse known to be correct TeX chunk!");
        }

    }

    /**
     * Returns true as soon as any character fails both Character.isLetter and Character.isDigit;
     * an empty string yields false.
     */
    private static boolean containsNonAlphanumeric(String text) {
        int l = text.length();
        for (int i = 0; i < l; ++i) {
            if (!Character.isLetter(text.charAt(i)) && !Character.isDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
