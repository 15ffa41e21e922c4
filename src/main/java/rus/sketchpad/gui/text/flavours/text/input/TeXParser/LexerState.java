package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;

/**
 * Each step returns the state to continue lexing from. When the input does not match what the step
 * expects, it throws UnexpectedCharacter.
 */
public interface LexerState
{
	public static class UnexpectedCharacter extends Exception { }



	LexerState skipWhitespace() throws UnexpectedCharacter, TeXParseException;
	LexerState skipComment() throws UnexpectedCharacter, TeXParseException;
	LexerState expectChar(char c) throws UnexpectedCharacter, TeXParseException;
	LexerState rejectChar(char c) throws UnexpectedCharacter, TeXParseException;
	LexerState openGroup() throws UnexpectedCharacter, TeXParseException;
	LexerState closeGroup() throws UnexpectedCharacter, TeXParseException;
	LexerState readControlSequence() throws UnexpectedCharacter, TeXParseException;
	LexerState skipMath() throws UnexpectedCharacter, TeXParseException;
	LexerState readCommandName() throws UnexpectedCharacter, TeXParseException;
	LexerState expectCodePoint(int codePoint) throws UnexpectedCharacter, TeXParseException;
	LexerState readDigits() throws UnexpectedCharacter, TeXParseException;
	LexerState readLetters() throws UnexpectedCharacter, TeXParseException;
}
