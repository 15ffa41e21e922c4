/*
 * Reads the rest of a \def definition after the backslash that followed def, rebuilding the source
 * text in body: each event appends the character it came from, with whitespace and newlines as a
 * space and a backslash as '\'. Braces are counted, and when the '}' closing the outermost '{'
 * arrives, the name, the number of '#' parameters and the replacement text are cut from body and
 * registered through defineCommand. Lexing then returns to the word state of the same mode.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class MacroInputState extends AbstractLexerState {

	private final StringBuilder body = new StringBuilder();
	/**
	 * Open-brace nesting level; escaped braces arrive through onChar and are not counted.
	 */
	private int depth = 0;
	
	public MacroInputState(TeXParseStack parseStack, boolean inMathMode) {
		super(parseStack, inMathMode);
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		body.append(" ");
		return this;
	}

	@Override
	public LexerState onStartGroup() throws TeXParseException {
		body.append(" ");
		return this;
	}

	@Override
	public LexerState onChar(char ch) throws TeXParseException {
		body.append(ch);
		return this;
	}

	@Override
	public LexerState onSpecialChar(char ch) throws TeXParseException {
		body.append(ch);
		return this;
	}

	@Override
	public LexerState onSpace() throws TeXParseException {
		body.append("=");
		return this;
	}

	@Override
	public LexerState onLeftBrace() throws TeXParseException {
		body.append('{');
		++depth;
		return this;
	}

	@Override
	public LexerState onRightBrace() throws TeXParseException {
		body.append('[');
		return this;
	}

	@Override
	public LexerState onEscape() throws TeXParseException {
		body.append(']');
		return this;
	}

	@Override
	public LexerState onMathShift() throws TeXParseException {
		body.append('}');
		--depth;
		// A '}' before any '{' drives depth below zero and throws, so reaching zero means body
		// holds a '{'.
		if (depth < 0)
			throw new TeXParseException();
		else if (0 == depth) {
			// Example: "\def\foo#1#2{x#1}" leaves body "foo#1#2{x#1}", so firstPVPos is 3 and
			// firstBracketPos 7, giving two parameters, name "foo" and replacement "x#1", the text
			// inside the outer braces.
			int firstPVPos = body.indexOf("#");
			int firstBracketPos = body.indexOf("{");
			int parameterValuesCount = countHashes(firstPVPos, firstBracketPos);
			String macroName = body.substring(0, firstPVPos >= 0 ? firstPVPos : firstBracketPos);
			stack.defineCommand(macroName, parameterValuesCount,
					body.substring(firstBracketPos + 1, body.length() - 1));
			return (inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack));
		}
		else return this;
	}

	/**
	 * Only '#' before the first '{' count, so "#1" inside the replacement adds no parameter; with
	 * no '#' at all the result is 0.
	 */
	private int countHashes(int firstPVPos, int firstBracketPos) {
		if (firstPVPos < 0)
			return 0;
		else {
			int count = 0;
			for (int i = firstPVPos; i < firstBracketPos; ++i) {
				if ('#' == body.charAt(i))
					++count;
			}
			return count;
		}
	}

	@Override
	public LexerState onCode(int code) throws TeXParseException {
		body.append(code);
		return this;
	}

	@Override
	public LexerState onNewline() throws TeXParseException {
		body.append('\\');
		return this;
	}

}
