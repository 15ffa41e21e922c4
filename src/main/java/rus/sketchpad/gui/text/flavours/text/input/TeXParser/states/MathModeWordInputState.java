/*
 * Handles input inside math mode: each letter or digit becomes its own text item pushed with true
 * as makeTextItem's second argument, while symbols get false. '^' and '_' push index items, and
 * '$' closes math mode through pushMathModeTagAndReduce and returns to text. A backslash starts a
 * command that stays in math mode, whitespace moves to a math-mode WhitespaceInputState, and '['
 * opens a parameter list. The state has no fields of its own, so handlers can return this.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;

public class MathModeWordInputState extends AbstractLexerState {

	public MathModeWordInputState(TeXParseStack stack) {
		super(stack, true);
	}

	@Override
	public LexerState onNewline() throws TeXParseException {
		return new CommandInputState(stack, true);
	}

	@Override
	public LexerState onChar(char ch) throws TeXParseException {
		// One item per letter, so "ab" pushes two items.
		stack.push(makeTextItem(String.valueOf(ch), true));
		return this;
	}

	@Override
	public LexerState onCode(int code) throws TeXParseException {
		stack.push(makeTextItem(Integer.toString(code), true));
		return this;
	}

	@Override
	public LexerState onSpecialChar(char ch) throws TeXParseException {
		if ('$' == ch) {
			stack.pushMathModeTagAndReduce();
			return new WordInputState(stack);
		} else if ('^' == ch) {
			// '^' pushes a TR index and '_' a BR index; the state stays, so the next character is
			// pushed after the index item.
			stack.push(new TeXParseStack.PSI_Index(IndexedExpression.IndexLocation.TR));
			return this;
		} else if ('_' == ch) {
			stack.push(new TeXParseStack.PSI_Index(IndexedExpression.IndexLocation.BR));
			return this;
		} else if ('-' == ch) {
			// A hyphen is shown as the Unicode minus sign and '~' as a no-break space.
			stack.push(makeTextItem("\u2212", false));
			return this;
		} else if ('+' == ch) {
			stack.push(makeTextItem("+", false));
			return this;
		} else if ('~' == ch) {
			stack.push(makeTextItem("\u00a0", false));
			return this;
		}
		else {
			stack.push(makeTextItem(String.valueOf(ch), false));
			return this;
		}
	}

	@Override
	public LexerState onSpace() throws TeXParseException {
		// onSpace receives '='.
		stack.push(makeTextItem("=", false));
		return this;
	}

	@Override
	public LexerState onStartGroup() throws TeXParseException {
		// Newlines and other whitespace both use the math constructor, so whitespace inside a
		// formula pushes neither a space nor a paragraph tag.
		return new WhitespaceInputState(stack, true);
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		return new WhitespaceInputState(stack, true);
	}

	@Override
	public LexerState onLeftBrace() throws TeXParseException {
		stack.pushOpeningBrace();
		return new MathModeWordInputState(stack);
	}

	@Override
	public LexerState onMathShift() throws TeXParseException {
		// onMathShift receives '}'.
		stack.pushClosingBrace();
		return new MathModeWordInputState(stack);
	}

	@Override
	public LexerState onRightBrace() throws TeXParseException {
		// onRightBrace receives '['.
		stack.push(new TeXParseStack.PSI_OpeningBracket());
		return new ParameterNameInputState(stack, true);
	}
}
