/*
 * Collects the name after a backslash and, when a terminating event arrives, pushes a command item
 * onto the shared stack and returns to the word state of the same mode, math or text. The names
 * left and right are handled apart: the next bracket character, whether a special character, an
 * escaped brace, '[' or ']', is pushed as a left or right bracket instead of a command. After any
 * other name '[' opens a parameter list, and a backslash right after def switches to macro
 * definition. Handlers that push the command return a new state rather than this.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class CommandInputState extends AbstractLexerState {
	/**
	 * Holds letters, escaped characters and digits until a terminator arrives.
	 */
	private final StringBuilder commandName = new StringBuilder();

	public CommandInputState(TeXParseStack stack, boolean inMathMode) {
		super(stack, inMathMode);
	}

	/**
	 * The item pushed depends on the command handler's id for the name; an empty name, as in "\("
	 * where '(' ends the command at once, throws before the lookup.
	 */
	private void push() throws TeXParseException {
		if (0 == commandName.length())
			throw new TeXParseException(ParserMessages.formatMessage("from-tex.command-name-cant-be-empty"));
		String command = commandName.toString();
		if (!stack.commandHandler.isDefined(command))
			throw new TeXParseException(ParserMessages.formatMessage("from-tex.unknown-command", command));
		switch (stack.commandHandler.getCommandId(command)) {
		case 0:
			stack.push(new TeXParseStack.PSI_ParametrizedCommand0(command));
			break;
		case 1:
			stack.push(new TeXParseStack.PSI_ParametrizedCommand1(command));
			break;
		case 2:
			stack.push(new TeXParseStack.PSI_ParametrizedCommand2(command));
			break;
			default:
				throw new TeXParseException(ParserMessages.formatMessage("from-tex.only-commands-with-0-or-1-or-2-parameters-are-supported"));
		}
	}

	/**
	 * Every caller checks the name first; the bracket holds the single character, e.g. "\left("
	 * gives PSI_LeftBracket("(").
	 */
	private void pushBracket(String command, char bracket) throws TeXParseException {
		String brc = String.valueOf(bracket);
		if ("left".equals(command))
			stack.push(new TeXParseStack.PSI_LeftBracket(brc));
		else if ("right".equals(command))
			stack.push(new TeXParseStack.PSI_RightBracket(brc));
		else
			throw new TeXParseException(
					ParserMessages.formatMessage("from-tex.command-before-bracket-must-be-left-or-right"));
	}

	@Override
	public LexerState onChar(char ch) throws TeXParseException {
		// Only escaped braces reach onChar as '{' or '}', so "\left\{" pushes a left bracket "{";
		// after any other name the brace is appended to the name like a letter.
		if ('{' == ch || '}' == ch) {
			String command = commandName.toString();
			if ("left".equals(command) || "right".equals(command)) {
				pushBracket(command, ch);
				return inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
			}
		}
		commandName.append(ch);
		return this;
	}

	@Override
	public LexerState onCode(int code) throws TeXParseException {
		// code is one decimal digit, so appending it adds that digit, e.g. "\log2" collects
		// "log2".
		commandName.append(code);
		return this;
	}

	@Override
	public LexerState onSpecialChar(char ch) throws UnexpectedCharacter, TeXParseException {
		String command = commandName.toString();
		if ("left".equals(command) || "right".equals(command)) {
			pushBracket(command, ch);
			return inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
		}
		// The command is pushed first and the special character is then replayed into the word
		// state so it is not lost, e.g. "\cmd," pushes cmd and then handles ','.
		push();
		return (inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack)).onSpecialChar(ch);
	}

	@Override
	public LexerState onLeftBrace() throws TeXParseException {
		// The command goes on the stack before the opening brace, so its braced arguments follow
		// it.
		push();
		stack.pushOpeningBrace();
		return this.inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
	}

	@Override
	public LexerState onRightBrace() throws TeXParseException {
		// This handler receives '['.
		String command = commandName.toString();
		if ("left".equals(command) || "right".equals(command)) {
			pushBracket(command, '[');
			return inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
		}
		// After other names '[' starts an option list: the command, then PSI_OpeningBracket, then
		// parameter names are read.
		push();
		stack.push(new TeXParseStack.PSI_OpeningBracket());
		return new ParameterNameInputState(stack, this.inMathMode);
	}

	@Override
	public LexerState onEscape() throws UnexpectedCharacter, TeXParseException {
		// This handler receives ']'; only left and right are accepted here before passing to the
		// base class.
		String command = commandName.toString();
		if ("left".equals(command) || "right".equals(command)) {
			pushBracket(command, ']');
			return inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
		}
		return super.onEscape();
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		// The whitespace that ends the command is consumed and not replayed into the word state.
		push();
		return inMathMode ? new MathModeWordInputState(stack) : new WordInputState(stack);
	}

	@Override
	public LexerState onNewline() throws TeXParseException {
		// A backslash ends this command and starts the next at once, as in "\a\b"; after def it
		// begins a macro definition instead, and def itself is never pushed.
		if (!"def".equals(commandName.toString())) {
			push();
			return new CommandInputState(stack, this.inMathMode);
		} else
			return new MacroInputState(stack, this.inMathMode);
	}

}
