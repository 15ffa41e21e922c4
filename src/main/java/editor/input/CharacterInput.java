/*
 * Types a single character straight into the TextBlock at the caret with typeText when the block's
 * italic setting fits the character, and declines otherwise so another handler can take it. Only
 * input.charAt(0) is examined, so input must be non-empty.
 */
package editor.input;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.view.ObjectFormatters;

import tex.EditorBox;

public class CharacterInput implements InputHandler {
    public static final InputHandler INSTANCE = new CharacterInput();

    private CharacterInput() {
    }

    @Override
    public boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException {
        if (!(editor.getCaret().block instanceof TextBlock)) {
            return false;
        }
        char inputCharacter = input.charAt(0);

        TextBlock currentBlock = (TextBlock) editor.getCaret().block;

        // A non-empty block whose first or last character ObjectFormatters.isSpace accepts is
        // declined. An empty block skips this check.
        if (currentBlock.getString().length() > 0) {
            String str = currentBlock.getString();
            if (ObjectFormatters.isSpace(str.charAt(0))) {
                return false;
            }
            if (ObjectFormatters.isSpace(str.charAt(str.length() - 1))) {
                return false;
            }
        }

        // Italic letters are typed only into an italic block, and other letters and digits only
        // into a non-italic one. Because of the else-if, an italic letter in a non-italic block
        // never reaches the second branch and is declined.
        if (ObjectFormatters.isItalicLetter(inputCharacter)) {
            if (FontFormat.isItalicIn(currentBlock.getFormat())) {
                editor.typeText(input);
                return true;
            }
        } else if (Character.isLetter(inputCharacter) || Character.isDigit(inputCharacter)) {
            if (!FontFormat.isItalicIn(currentBlock.getFormat())) {
                editor.typeText(input);
                return true;
            }
        }
        return false;
    }
}
