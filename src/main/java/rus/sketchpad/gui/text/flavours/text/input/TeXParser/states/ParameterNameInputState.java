package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

/**
 * Reads a parameter name inside "[...]". The name is ended by '=', and ']' ends the whole list.
 * Spaces are ignored. Of the punctuation characters, only '-' is allowed in the name.
 */
public class ParameterNameInputState extends AbstractLexerState {
	private final StringBuilder name = new StringBuilder();

	public ParameterNameInputState(TeXParseStack stack, boolean inMathMode) {
		super(stack, inMathMode);
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		return this;
	}

	@Override
	public LexerState onChar(char ch) throws TeXParseException {
		name.append(ch);
		return this;
	}

	@Override
	public LexerState onCode(int code) throws TeXParseException {
		name.append(code);
		return this;
	}

	@Override
	public LexerState onSpecialChar(char ch) throws TeXParseException {
		if ('-' == ch) {
			name.append(ch);
			return this;
		}
		throw new TeXParseException(ParserMessages.formatMessage("from-tex.punctuation-not-allowed-in-parameter-name"));
	}

	@Override
	public LexerState onSpace() throws TeXParseException {
		// An empty name is an error when '=' is reached.
		if (0 == name.length())
			throw new TeXParseException(ParserMessages.formatMessage("from-tex.parameter-name-cant-be-empty"));
		stack.push(new TeXParseStack.PSI_ParameterName(name.toString()));
		return new ParameterValueInputState(stack, this.inMathMode);
	}

	@Override
	public LexerState onEscape() throws TeXParseException {
		// ']' is accepted only with an empty name, as with "[]" or after a trailing comma or
		// space; it closes the list and goes back to the mode the list was opened in. An empty list
		// goes between the brackets, so "[]" reduces as "[a=b]" does; after a trailing comma it
		// merges into the list before it. Text cut off mid-name fails here.
		if (0 == name.length()) {
			stack.push(new TeXParseStack.PSI_ParametersList());
			stack.push(new TeXParseStack.PSI_ClosingBracket());
			return this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
		} else
			throw new TeXParseException(ParserMessages.formatMessage("from-tex.parameter-name-cant-be-empty"));
	}

}
