/*
 * Turns a typed "_" or "^" into an empty-base subscript or superscript, inserted as TeX such as
 * "${}_{\placeholder{id}}$", and puts the caret in its placeholder.
 */
package editor.input;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.ui.editorActions.TeXAction;

import tex.Element2;
import tex.EditorBox;
import tex.tree.Container2;

public class ScriptOperatorInput implements InputHandler {
    public static final InputHandler INSTANCE = new ScriptOperatorInput();

    private ScriptOperatorInput() {
    }

    @Override
    public boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException {
        if (!"_".equals(input) && !"^".equals(input)) {
            return false;
        }
        insertScript(editor, input);
        return true;
    }

    private void insertScript(EditorBox editor, String input) throws TeXFormulaParser.TeXParseException {
        // The container and a SimpleFormat built from the caret block's format are both taken
        // before insertTeX. The placeholder is then searched from the original container, and the
        // new block gets the format the caret had when the operator was typed.
        Container2 elem = editor.getCaret().block.getContainer();
        Format2 insFormat = new SimpleFormat(editor.getCaret().block.getFormat());

        String nextPlaceholderId = TeXAction.nextPlaceholderId();
        editor.insertTeX(String.format("${}%s{\\placeholder{%s}}$", input, nextPlaceholderId));

        TeXAction.moveCursorIntoPlaceholder(editor, (Element2) elem, nextPlaceholderId);

        // Everything but the script style is inherited
        insFormat.clearValue(FontFormat.SCRIPT_STYLE);
        editor.getCaret().block.getFormat().copyValuesFrom(insFormat);
    }

}
