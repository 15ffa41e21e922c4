/*
 * Defines the states of the TeX lexer as a state machine. Each callback handles one lexical event,
 * such as a character, brace, escape, math shift, newline or end of input, and returns the state
 * that receives the next event. A state rejects input it does not accept by throwing
 * UnexpectedCharacter. Any callback may also throw a TeXParseException.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;

public interface LexerState
{
	/**
	 * Carries no message or fields; the type alone signals that the current state refused the
	 * event.
	 */
	public static class UnexpectedCharacter extends Exception { }



	/**
	 * Called once the input is exhausted. The state returned here is the lexer's final state.
	 */
	LexerState onEndOfInput() throws UnexpectedCharacter, TeXParseException;
	LexerState onStartGroup() throws UnexpectedCharacter, TeXParseException;
	LexerState onChar(char c) throws UnexpectedCharacter, TeXParseException;
	LexerState onSpecialChar(char c) throws UnexpectedCharacter, TeXParseException;
	LexerState onSpace() throws UnexpectedCharacter, TeXParseException;
	LexerState onLeftBrace() throws UnexpectedCharacter, TeXParseException;
	LexerState onRightBrace() throws UnexpectedCharacter, TeXParseException;
	LexerState onEscape() throws UnexpectedCharacter, TeXParseException;
	LexerState onMathShift() throws UnexpectedCharacter, TeXParseException;
	LexerState onCode(int code) throws UnexpectedCharacter, TeXParseException;
	LexerState onNewline() throws UnexpectedCharacter, TeXParseException;
	LexerState onComment() throws UnexpectedCharacter, TeXParseException;
}
