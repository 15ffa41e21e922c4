/*
 * Lexer state that gathers ordinary characters into one word and, when an event ends the word,
 * pushes the gathered text as a single text item onto the shared parse stack. Each handler returns
 * the state for the next input event: returning this keeps gathering into the same buffer, while
 * every other return hands over to a new state object. Every handler that pushes anything pushes
 * the pending word first, so items land on the stack in input order.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class WordInputState extends AbstractLexerState {
    /**
     * Characters of the current word not yet pushed. It is never cleared, because each handler
     * that flushes it returns a different state object, so a flushed word is not pushed a second
     * time.
     */
    private final StringBuilder buffer;

    public WordInputState(final TeXParseStack stack) {
        super(stack, false);
        buffer = new StringBuilder();
    }

    @Override
    public LexerState onNewline() throws TeXParseException {
        // The length check stops an empty text item being pushed when the word is empty, for
        // example for a newline that directly follows a space.
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        return new CommandInputState(stack, false);
    }

    @Override
    public LexerState onChar(final char c) throws TeXParseException {
        // A space ends the word and becomes a separate one-space item, so "ab c" yields the items
        // "ab" and " ", and then "c" later.
        if (' ' == c) {
            if (0 != buffer.length()) {
                stack.push(makeTextItem(buffer.toString(), false));
            }
            stack.push(makeTextItem(" ", false));
            return new WordInputState(stack);
        }
        // Returning this keeps the same buffer, so the next character extends the same word.
        buffer.append(c);
        return this;
    }

    @Override
    public LexerState onSpace() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        stack.push(makeTextItem("=", false));
        return new WordInputState(stack);
    }

    @Override
    public LexerState onCode(final int code) throws TeXParseException {
        buffer.append(code);
        return this;
    }

    @Override
    public LexerState onSpecialChar(final char c) throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }

        // A dollar sign pushes a math-mode marker and hands the following input to the math-mode
        // word state.
        if ('$' == c) {
            stack.pushMathModeTag();
            return new MathModeWordInputState(stack);
        }

        if ('-' == c) {
            // The dash is replayed into the new DashInputState, so that state sees it as its first
            // character.
            return new DashInputState(stack).onSpecialChar('-');
        }

        if ('~' == c) {
            // A tilde becomes a single non-breaking space item (U+00A0), and then the whitespace
            // state takes over.
            stack.push(makeTextItem("\u00A0", false));
            return new WhitespaceInputState(stack);
        }

        // Any other special character becomes an item of its own, and gathering resumes in a new
        // word state.
        stack.push(makeTextItem(String.valueOf(c), false));
        return new WordInputState(stack);
    }

    @Override
    public LexerState onStartGroup() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        return new WhitespaceInputState(stack);
    }

    @Override
    public LexerState onEndOfInput() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        // Unlike the other transitions, this one passes forMath on to the next state.
        return new WhitespaceInputState(stack, forMath);
    }

    @Override
    public LexerState onLeftBrace() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        // The opening-brace marker goes onto the stack after the pending word, so the word stays
        // outside the group.
        stack.pushOpeningBrace();
        return new WordInputState(stack);
    }

    @Override
    public LexerState onMathShift() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        stack.pushClosingBrace();
        return new WordInputState(stack);
    }

    @Override
    public LexerState onRightBrace() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        stack.push(new TeXParseStack.PSI_OpeningBracket());
        return new ParameterNameInputState(stack, forMath);
    }

    @Override
    public LexerState onComment() throws TeXParseException {
        if (0 != buffer.length()) {
            stack.push(makeTextItem(buffer.toString(), false));
        }
        return null;
    }
}
