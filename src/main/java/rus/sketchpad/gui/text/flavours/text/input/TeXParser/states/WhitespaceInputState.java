/*
 * Absorbs a run of whitespace and decides what it leaves on the stack before replaying the next
 * event into a word state: one space item in text, nothing in math, and nothing in a top-level
 * state. The one-argument constructor, used by onStartGroup after a newline in text, makes the
 * state top-level; from there every further newline pushes a paragraph tag.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class WhitespaceInputState extends AbstractLexerState {

	/**
	 * True only for the one-argument constructor, which is always text mode.
	 */
	private final boolean topLevel;

	public WhitespaceInputState(TeXParseStack stack, boolean inMathMode) {
		super(stack, inMathMode);
		topLevel = false;
	}

	public WhitespaceInputState(TeXParseStack stack) {
		super(stack, false);
		topLevel = true;
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		return this;
	}

	@Override
	public LexerState onStartGroup() throws TeXParseException {
		// In math a newline is treated like other whitespace and never pushes a paragraph tag.
		if (this.inMathMode)
			return onEndOfInput();
		// Trace in text: from a non-top-level state the first newline moves to a top-level state
		// with no tag, and each further newline pushes one PSI_ParagraphTag.
		if (topLevel)
			stack.push(new TeXParseStack.PSI_ParagraphTag());
		return new WhitespaceInputState(stack);
	}

	@Override
	public LexerState onChar(char ch) throws UnexpectedCharacter, TeXParseException {
		emitSpace();
		return (inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack)).onChar(ch);
	}

	@Override
	public LexerState onSpace() throws UnexpectedCharacter, TeXParseException {
		return onChar('=');
	}

	@Override
	public LexerState onCode(int code) throws UnexpectedCharacter, TeXParseException {
		// code is a single digit that indexes the digit string, e.g. 7 becomes '7', and is
		// replayed as a character.
		return onChar("0123456789".charAt(code));
	}

	@Override
	public LexerState onSpecialChar(char ch) throws UnexpectedCharacter, TeXParseException {
		if ('$' == ch) {
			// In text, '$' opens math mode after the pending space; in math it closes the formula
			// with no space.
			if (!inMathMode && !topLevel)
				stack.push(makeTextItem(" ", false));
			if (this.inMathMode)
				stack.pushMathModeTagAndReduce();
			else
				stack.pushMathModeTag();
			return this.inMathMode ? new WordInputState(stack) : new MathModeWordInputState(stack);
		} else {
			if (!inMathMode && !topLevel)
				stack.push(makeTextItem(" ", false));
			return (this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack))
					.onSpecialChar(ch);
		}
	}

	@Override
	public LexerState onNewline() throws TeXParseException {
		emitSpace();
		return new CommandInputState(stack, this.inMathMode);
	}

	private void emitSpace() throws TeXParseException {
		if (!this.inMathMode && !topLevel)
			stack.push(makeTextItem(" ", false));
	}

	@Override
	public LexerState onLeftBrace() throws TeXParseException {
		emitSpace();
		stack.pushOpeningBrace();
		return this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
	}

	@Override
	public LexerState onMathShift() throws TeXParseException {
		// '}' closes the group with no space, so whitespace just before '}' is dropped.
		stack.pushClosingBrace();
		return this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
	}

	@Override
	public LexerState onComment() throws TeXParseException {
		// Pending whitespace at end of input pushes nothing.
		return this;
	}
}
