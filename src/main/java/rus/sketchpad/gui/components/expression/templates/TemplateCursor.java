/*
 * Tracks how a template being filled in maps onto a text Document: where the template starts and
 * ends, and one argument slot per argument. A current-argument index picks the slot that
 * insertArgument and getInsertedArgument work on. Callers step through the slots with nextArgument
 * and prevArgument, or jump with setArgumentIndex. Swing Position objects follow later edits to
 * the document, so the stored bounds stay valid.
 */
package rus.sketchpad.gui.components.expression.templates;

import java.util.NoSuchElementException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

public class TemplateCursor {

	private final Template template;
	
	private final Position startPos;
	private final Position endPos;
	
	private final ArgumentSlot[] arguments;
	
	/**
	 * Starts at the first slot. setArgumentIndex stores any value without checking it, so callers
	 * should test isValidArgumentIndex before using the slot.
	 */
	private int curArgument = 0;

	public TemplateCursor(Template template, Position start, Position end, ArgumentSlot[] arguments) {
		this.template = template;
		startPos = start;
		endPos = end;
		this.arguments = arguments;
	}

	private void _insertArgument(Document doc, int argIndex, String argValue) throws BadLocationException {
		arguments[argIndex].insertArgument(doc, argValue);
	}
	
	public void insertArgument(Document doc, String argValue) throws BadLocationException {
		_insertArgument(doc, this.curArgument, argValue);
	}
	
	public String getInsertedArgument(Document doc) throws BadLocationException {
		return arguments[this.curArgument].getArgumentValue(doc);
	}
	
	public Template getTemplate() {
		return template;
	}
	
	/**
	 * The index here selects from the template's own argument list, not from the slot array, so
	 * the two are assumed to share the same order.
	 */
	public String getArgumentDescription(int index) {
		return template.getArgument(index).getDescription();
	}
	
	public String getArgumentId(int index) {
		return template.getArgument(index).getId();
	}
	
	public int getArgumentsCount() {
		return arguments.length;
	}
	
	/**
	 * True only while a later slot exists. With three slots this holds at indexes 0 and 1 but not
	 * at 2, and with no slots it is never true.
	 */
	public boolean hasNextArguments() {
		return curArgument < (arguments.length - 1);
	}
	
	public boolean isValidArgumentIndex() {
		return curArgument >= 0 && curArgument < arguments.length;
	}
	
	/**
	 * This method and prevArgument keep the index inside the array, throwing instead of moving
	 * past the last slot or before the first one.
	 */
	public void nextArgument() {
		if (hasNextArguments()) {
			curArgument++;
		} else {
			throw new NoSuchElementException("No more arguments");
		}
	}

	public void prevArgument() {
		if (curArgument > 0) {
			curArgument--;
		} else {
			throw new NoSuchElementException("No more arguments");
		}
	}
	
	public void setArgumentIndex(int argIndex) {
		this.curArgument = argIndex;
	}
	
	public int getArgumentIndex() {
		return curArgument;
	}

	public Position getPositionStart(int arg) {
		return arguments[arg].getValueStart();
	}

	public Position getPositionEnd(int arg) {
		return arguments[arg].getValueEnd();
	}

	public Position getPositionStart() {
		return startPos;
	}

	public Position getPositionEnd() {
		return endPos;
	}
	
}
