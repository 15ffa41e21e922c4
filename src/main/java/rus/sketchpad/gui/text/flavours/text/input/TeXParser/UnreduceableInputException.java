/*
 * Builds a parse error describing a parse stack that could not be reduced. The message starts with
 * a localized heading, followed by one row per stack item in the Stack's iteration order. Each row
 * holds the item's simple class name, left-justified in a shared column, and then, for text-block
 * list items only, each block's string followed by ", ". The constructor is private, so forStack
 * is the only way to create this exception.
 */
package rus.sketchpad.gui.text.flavours.text.input.TeXParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import rus.sketchpad.gui.text.flavours.text.input.ParserMessages;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;

import tex.tree.Block;

public class UnreduceableInputException extends TeXParseException {

	private UnreduceableInputException(String msg) {
		super(msg);
	}

	public static UnreduceableInputException forStack(Stack stack) {
		List<String> classNames = new ArrayList<String>(stack.size());
		List<String> contents = new ArrayList<String>(stack.size());

		for (TeXParseStack.ParseStackItem psi : (Stack<TeXParseStack.ParseStackItem>) stack) {
			classNames.add(psi.getClass().getSimpleName());
			if (psi instanceof TeXParseStack.PSI_TextBlocksList) {
				StringBuilder sb = new StringBuilder();
				for (Block b: (List<Block>) ((TeXParseStack.PSI_TextBlocksList)psi).blocks) {
					sb.append(b.toString()).append(", ");
				}
				contents.add(sb.toString());
			} else {
				contents.add("");
			}
		}

		int fieldWidth = 0;
		for (String s: classNames) {
			fieldWidth = Math.max(fieldWidth, s.length());
		}

		// The column is one wider than the longest class name. For names of length 10 and 18 this
		// gives "%-19s", so every row's contents start at the same column.
		String fmt = "%-" + (fieldWidth + 1) + "s";
		StringBuilder sb = new StringBuilder();
		sb.append(ParserMessages.getString("from-tex.unreduceable-input"));
		sb.append('\n');

		for (int i=0; i<classNames.size(); ++i) {
			sb.append(String.format(fmt, classNames.get(i)))
			  .append(contents.get(i))
			  .append('\n');
		}

		return new UnreduceableInputException(sb.toString());
	}
}
