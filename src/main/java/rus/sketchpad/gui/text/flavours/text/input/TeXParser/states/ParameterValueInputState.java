/*
 * Collects the value of one name=value pair in a bracketed parameter list and pushes it onto the
 * stack as PSI_ParameterValue. A comma or whitespace ends the value and goes back to reading the
 * next name; ']' also pushes the closing bracket and returns to the word state of the mode the
 * list was opened in.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class ParameterValueInputState extends AbstractLexerState {
	/**
	 * Letters, digits and special characters other than ',' append, so "[w=1.5cm]" gives "1.5cm";
	 * an escaped comma "\," arrives via onChar and is kept.
	 */
	private final StringBuilder value = new StringBuilder();

	public ParameterValueInputState(TeXParseStack stack, boolean inMathMode) {
		super(stack, inMathMode);
	}

	@Override
	public LexerState onChar(char ch) throws UnexpectedCharacter {
		value.append(ch);
		return this;
	}

	@Override
	public LexerState onCode(int code) throws UnexpectedCharacter {
		value.append(code);
		return this;
	}

	private void push() throws TeXParseException {
		// An empty value throws, e.g. "[a=,b=c]" or "[a=]".
		if (0 == value.length())
			throw new TeXParseException(ParserMessages.getString("from-tex.parameter-value-cant-be-empty"));
		stack.push(new TeXParseStack.PSI_ParameterValue(value.toString()));
	}

	@Override
	public LexerState onEndOfInput() throws UnexpectedCharacter, TeXParseException {
		// Whitespace ends the value without being stored, so "[a=1 b=2]" reads two pairs.
		push();
		return new ParameterNameInputState(stack, this.inMathMode);
	}

	@Override
	public LexerState onSpecialChar(char ch) throws UnexpectedCharacter, TeXParseException {
		if (',' == ch) {
			push();
			return new ParameterNameInputState(stack, this.inMathMode);
		}
		value.append(ch);
		return this;
	}

	@Override
	public LexerState onEscape() throws UnexpectedCharacter, TeXParseException {
		push();
		stack.push(new TeXParseStack.PSI_ClosingBracket());
		return this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
	}

}
