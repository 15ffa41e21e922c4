package rus.sketchpad.gui.text.editor;

/**
 * Enumerates possible caret movement commands. Used with {@link TextCursor#moveCaret(MovementCommand)}
 */
public enum MovementCommand {
    /**
     * DONT_MOVE leaves the position unchanged, which lets a caller refresh the selection without
     * moving the caret.
     */
    DONT_MOVE,
    LEFT,
    RIGHT,
    WORD_LEFT,
    WORD_RIGHT,
    BLOCK_LEFT,
    BLOCK_RIGHT,
    START_OF_LINE,
    END_OF_LINE,
    LINE_UP,
    LINE_DOWN,
}
