package tex;

import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import tex.tree.Block;
import tex.tree.Position2;

/**
 * A cursor in a TeX document that can also take TeX markup in place of its selection.
 */
public interface EditorBox extends TextCursor {
	/**
	 * Replaces the selection with the parsed TeX markup.
	 */
	void insertTeX(String texString) throws TeXFormulaParser.TeXParseException;

	default Position2 getCaret() {
		return getCaretPosition();
	}

	/**
	 * Types text at the caret as the keyboard does: the selection is replaced.
	 */
	default void typeText(String text) {
		insertText(text);
	}

	default void moveCursor(MovementCommand command) {
		moveCaret(command);
	}

	/**
	 * The end of the selection that comes first in the document.
	 */
	default Position2 getSelectionStart() {
		return anchorIsFirst() ? getAnchorPosition() : getCaretPosition();
	}

	/**
	 * The end of the selection that comes last in the document.
	 */
	default Position2 getSelectionEnd() {
		return anchorIsFirst() ? getCaretPosition() : getAnchorPosition();
	}

	/**
	 * Within one block the offsets decide. Equal offsets count the anchor as first, so an empty
	 * selection gives the same position for both ends.
	 */
	private boolean anchorIsFirst() {
		final Position2 caret = getCaretPosition();
		final Position2 anchor = getAnchorPosition();
		if (caret.block == anchor.block) {
			return anchor.offset <= caret.offset;
		}
		// Across blocks the anchor is first only if it is reached walking left from the caret's
		// block; a block not on that chain counts as after the caret.
		for (Block b = caret.block.getLeftBlock(); null != b; b = b.getLeftBlock()) {
			if (b == anchor.block) {
				return true;
			}
		}
		return false;
	}
}
