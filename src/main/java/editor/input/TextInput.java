/*
 * A handler whose handle returns true on every path, claiming any input and inserting it as styled
 * TeX.
 */
package editor.input;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.view.ObjectFormatters;

import app.colors.TexText;
import tex.EditorBox;

public class TextInput implements InputHandler {
    public static final InputHandler INSTANCE = new TextInput();

    private TextInput() {
    }

    @Override
    public boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException {
        String texCommand;
        if (1 == input.length() && ObjectFormatters.isSpecialSymbol(input.codePointAt(0))) {
            texCommand = String.format("\\styled[italic=false]{\\usymb{%d}}", input.codePointAt(0));
        } else {
            texCommand = String.format("\\styled[italic=%s]{%s}",
                    ObjectFormatters.isItalicLetter(input.charAt(0)) ? "true" : "false",
                    TexText.escapeTex(input));
        }
        editor.insertTeX(texCommand);
        return true;
    }
}
