/*
 * Turns a TeX-like source string into calls on a chain of LexerState objects, one call per
 * classified character. Each call returns the state that handles the next character, and every
 * state pushes its items onto the shared TeXParseStack. The current state is kept in a field, so
 * text split across several parse calls continues where the last call stopped, though line and
 * column counting restarts with each call. After the last parse, finish or finishAll flushes the
 * final state and reads the stack's result.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.List;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.states.WordInputState;

public class TeXTokenizer {

	private final TeXParseStack parseStack;
	/**
	 * Replaced by the return value of every handler call, so a handler returning this keeps
	 * accumulating into the same state.
	 */
	private LexerState state;

	public TeXTokenizer(TeXParseStack stack) {
		this.parseStack = stack;
		this.state = new WordInputState(stack);
	}

	public void parse(String texInput) throws TeXParseException {
		char[] chars = texInput.toCharArray();
		int lineNumber = 0;
		int position = 0;
		
		// position is the zero-based column on the current line and advances with i in the loop
		// header.
		for (int i = 0; i < chars.length; i++, position++) {
			char ch = chars[i];
			try {
			// Letters, '°' and the Unicode minus sign are ordinary characters; the tests run in
			// order, each class calls one fixed handler (newline onStartGroup, other whitespace
			// onEndOfInput, '}' onMathShift, '[' onRightBrace, ']' onEscape, '=' onSpace,
			// backslash onNewline), and a character matching no test is skipped without a call.
			if (Character.isLetter(ch) || '°' == ch || ("\u2212".charAt(0) == ch)) {
				state = state.onChar(ch);
			} else if ('\n' == ch) {
				state = state.onStartGroup();
				lineNumber++;
				// Set to -1 so the loop's position++ makes the next line's first character column
				// 0.
				position = -1;
			} else if (Character.isWhitespace(ch)) {
				state = state.onEndOfInput();
			} else if (Character.isDigit(ch)) {
				// A digit arrives as its int value, e.g. '7' as 7.
				state = state.onCode(Integer.valueOf(String.valueOf(ch)));
			} else if (-1 != ",.`~!@#$%^&*()-+_<>/?;:'\"|".indexOf(ch)) {
				state = state.onSpecialChar(ch);
			} else if ('{' == ch) {
				state = state.onLeftBrace();
			} else if ('}' == ch) {
				state = state.onMathShift();
			} else if ('[' == ch) {
				state = state.onRightBrace();
			} else if (']' == ch) {
				state = state.onEscape();
			} else if ('=' == ch) {
				state = state.onSpace();
			} else if ('\\' == chars[i]) {
				// A trailing backslash, or one before a character outside the escape list, calls
				// onNewline; that next character is then handled by the following iteration.
				if (i == chars.length - 1) {
					state = state.onNewline();
				} else {
					// a backslash before one of these characters makes it an ordinary character
					char nextChar = chars[i + 1];
					if (-1 != "{}[]\"',_^\\ #$".indexOf(nextChar)) {
						// The escaped character is consumed here, so both counters skip it; e.g.
						// "\{" reaches the state as onChar('{'), never as onLeftBrace.
						i++;
						position++;
						state = state.onChar(nextChar);
					} else
						state = state.onNewline();
				}
			}
			}
			catch (LexerState.UnexpectedCharacter ex) {
				// state still holds the state that failed, because the assignment never ran; this
				// new exception is not caught by the catch below, which belongs to the same try.
				throw new UnexpectedCharacterException(state, String.valueOf(ch), lineNumber, position);
			}
			catch (TeXParseException ex) {
				throw new TeXParseException(ex, lineNumber, position);
			}
		}
	}

	/**
	 * The state returned by onComment is discarded; finishAll does the same flush but returns the
	 * stack's paragraphs instead of its blocks.
	 */
	public List finish() throws TeXParseException {
		try {
			state.onComment();
		}
		catch (LexerState.UnexpectedCharacter ex) {
			// End-of-input errors carry "eof" and -1 for line and column since no character is at
			// fault.
			throw new UnexpectedCharacterException(state, "eof", -1, -1);
		}
		return parseStack.resultBlocks();
	}

	public List finishAll() throws TeXParseException {
		try {
			state.onComment();
		}
		catch (LexerState.UnexpectedCharacter ex) {
			throw new UnexpectedCharacterException(state, "eof", -1, -1);
		}
		return parseStack.resultParagraphs();
	}

	static public class UnexpectedCharacterException extends TeXParseException {
		private final LexerState state;
		private final String character;
		private final int lineNumber;
		private final int position;

		public UnexpectedCharacterException(LexerState state, String character, int lineNumber, int position) {
			this.state = state;
			this.character = character;
			this.lineNumber = lineNumber;
			this.position = position;
		}

		@Override
		public String getMessage() {
			return ParserMessages.formatMessage("tex-lexer.unexpected-character", state, character, lineNumber, position);
		}
	}
}
