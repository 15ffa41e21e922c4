/*
 * Claims only exactly "(" or ")" and inserts it as TeX wrapped in \styled[italic=false], forcing
 * italic off; any other input is declined.
 */
package editor.input;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;

import tex.EditorBox;

public class ParenthesisInput implements InputHandler {
    public static final InputHandler INSTANCE = new ParenthesisInput();

    private ParenthesisInput() {
    }

    @Override
    public boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException {
        if (!"(".equals(input) && !")".equals(input)) {
            return false;
        }

        editor.insertTeX(String.format("\\styled[italic=false]%s", input));
        return true;
    }
}
