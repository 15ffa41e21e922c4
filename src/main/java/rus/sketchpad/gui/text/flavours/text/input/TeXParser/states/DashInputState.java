/*
 * Merges runs of '-' in text mode into a single text item: one dash stays a hyphen, two become an
 * en dash and three an em dash. Each handler first flushes the pending dashes and then replays its
 * own event into a new WordInputState, so whatever follows the run is handled as usual.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser.states;

import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.AbstractLexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.LexerState;
import rus.sketchpad.gui.text.flavours.text.input.TeXParser.TeXParseStack;

public class DashInputState extends AbstractLexerState {

	/**
	 * Dashes seen since the last flush; starts at zero, and zero flushes nothing.
	 */
	int dashCount;
	
	public DashInputState(TeXParseStack parseStack) {
		super(parseStack, false);
	}
	
	/**
	 * Because a run is flushed at three, four dashes give an em dash then a hyphen, and five an em
	 * dash then an en dash.
	 */
	private void flushDash() throws TeXParseException {
		String dash;
		switch (dashCount) {
		case 1:
			dash = "-";
			break;
		case 2:
			dash = "–";
			break;
		case 3:
			dash = "—";
			break;
		default:
			return;
		}
		stack.push(makeTextItem(dash, false));
	}

	@Override
	public LexerState onEndOfInput() throws TeXParseException {
		// Flushing before the replay keeps the dash ahead of the next item on the stack; this
		// state is then dropped, so dashCount needs no reset.
		flushDash();
		return new WordInputState(stack).onEndOfInput();		
	}

	@Override
	public LexerState onStartGroup() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onStartGroup();
	}

	@Override
	public LexerState onChar(char ch) throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onChar(ch);
	}

	@Override
	public LexerState onSpecialChar(char ch) throws TeXParseException {
		if ('-' == ch) {
			dashCount++;
			// Flushing at three and resetting keeps every flushed count within 1..3.
			if (3 == dashCount) {
				flushDash();
				dashCount = 0;
			}
			return this;
		}
		flushDash();
		return new WordInputState(stack).onSpecialChar(ch);
	}

	@Override
	public LexerState onSpace() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onSpace();
	}

	@Override
	public LexerState onLeftBrace() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onLeftBrace();
	}

	@Override
	public LexerState onRightBrace() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onRightBrace();
	}

	@Override
	public LexerState onMathShift() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onMathShift();
	}

	@Override
	public LexerState onCode(int code) throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onCode(code);
	}

	@Override
	public LexerState onNewline() throws TeXParseException {
		flushDash();
		return new WordInputState(stack).onNewline();
	}

	/**
	 * The pending run is pushed at end of input; the null returned is ignored by the tokenizer's
	 * finish and finishAll.
	 */
	@Override
	public LexerState onComment() throws TeXParseException {
		flushDash();
		return null;
	}
}
