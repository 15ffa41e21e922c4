/*
 * Base for lexer states where every input event handler rejects the input by throwing
 * UnexpectedCharacter, so a subclass overrides only the events it accepts and returns the next
 * state from each. The constructor stores the shared parse stack and one mode flag, and resolves a
 * display name that toString returns. makeTextItem lets subclasses wrap a new text block from the
 * stack into a stack item.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;

/** Implement all (and only) those methods that make sense for a particular type of lexer state. */
public abstract class AbstractLexerState implements LexerState {
	private final String name;
	protected final TeXParseStack stack;
	protected final boolean textMode;
	/** The flag the state was made with, under the names the states read it by. */
	protected final boolean inMathMode;
	protected final boolean forMath;

	/**
	 * The same boolean is copied into all three flag fields, so they can never disagree for a
	 * given state object.
	 */
	protected AbstractLexerState(TeXParseStack stack, boolean textMode) {
		this.stack = stack;
		this.textMode = textMode;
		this.inMathMode = textMode;
		this.forMath = textMode;

		// The key is built from the concrete subclass's simple name, so a subclass named Foo reads
		// "tex-lexer.state.Foo"; the lookup happens once per state object.
		name = ParserMessages.getString("tex-lexer.state."
			+this.getClass().getSimpleName());
	}

	public LexerState onEndOfInput() throws UnexpectedCharacter, TeXParseException {
		// Each handler below rejects its event by default, so an event a subclass does not
		// override is a lexing error.
		throw new UnexpectedCharacter();
	}

	public LexerState onStartGroup() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onChar(char c) throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onSpecialChar(char c) throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onSpace() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onLeftBrace() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onRightBrace() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onEscape() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onMathShift() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onCode(int code) throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onNewline() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	public LexerState onComment() throws UnexpectedCharacter, TeXParseException {
		throw new UnexpectedCharacter();
	}

	/**
	 * The block comes from the shared stack's newText, and forceFlush is passed through unchanged
	 * to the new stack item.
	 */
	protected TeXParseStack.PSI_TextBlocksList makeTextItem(String s, boolean forceFlush) {
		TextBlock controller = stack.newText(s);
		return new TeXParseStack.PSI_TextBlocksList(controller, forceFlush);
	}

	@Override
	public String toString() {
		return name;
	}
}
