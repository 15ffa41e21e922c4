package editor.input;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import tex.EditorBox;

/**
 * Each implementation checks the input and caret first and returns false without editing the
 * document when the input is not its case.
 */
public interface InputHandler {

    /**
     * Tries to handle given character input
     *
     * @param input Input string
     * @param editor Editor model
     * @return True if handled and false otherwise
     * @throws TeXFormulaParser.TeXParseException In case of internal error, will be caught on upper level
     */
    boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException;
}
