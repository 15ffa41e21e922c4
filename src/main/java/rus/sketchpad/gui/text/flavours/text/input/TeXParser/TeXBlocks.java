package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

/**
 * Kinds of blocks that the parser keeps separate format groups for, and the classification of a
 * run of text into one of them.
 */
public class TeXBlocks {
	public enum BlockType {
		/** Latin letters only: italic in math mode. */
		LATIN_ALPHA,
		/** Any other text: letters of other alphabets, signs, mixed runs. */
		ALPHANUMERIC,
		/** Digits, with decimal points or commas between them. */
		NUMERIC,
		/** Structures: fractions, brackets, matrices and the like. */
		BOX,
		/** Paragraphs: carry the alignment. */
		PARAGRAPH
	}

	private TeXBlocks() {
	}

	/**
	 * Classifies a text run; an empty run counts as ALPHANUMERIC.
	 */
	public static BlockType blockTypeFor(String s) {
		// Null counts as empty.
		if (null == s || 0 == s.length()) {
			return BlockType.ALPHANUMERIC;
		}
		boolean latin = true;
		// A number has to start with a digit, so ".5" is not NUMERIC.
		boolean numeric = Character.isDigit(s.charAt(0));
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
				latin = false;
			}
			// A point or comma is allowed only away from both ends, so "1.5" is NUMERIC but "1,"
			// is not.
			if (!(Character.isDigit(c) || ((c == '.' || c == ',') && i > 0 && i < s.length() - 1))) {
				numeric = false;
			}
		}
		if (latin) {
			return BlockType.LATIN_ALPHA;
		}
		if (numeric) {
			return BlockType.NUMERIC;
		}
		return BlockType.ALPHANUMERIC;
	}

	/**
	 * Same as blockTypeFor.
	 */
	public static BlockType getBlockType(String s) {
		return blockTypeFor(s);
	}
}
