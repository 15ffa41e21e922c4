package rus.sketchpad.gui.components.expression.templates;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

/**
 * The place of one argument of an inserted template in a document: the text between two
 * positions that follow the edits around them.
 */
public class ArgumentSlot {

    private Position valueStart;
    private Position valueEnd;

    public ArgumentSlot(Position valueStart, Position valueEnd) {
        this.valueStart = valueStart;
        this.valueEnd = valueEnd;
    }

    public Position getValueStart() {
        return valueStart;
    }

    public Position getValueEnd() {
        return valueEnd;
    }

    /**
     * Text between the two positions; empty when both sit at the same offset.
     */
    public String getArgumentValue(Document doc) throws BadLocationException {
        int start = valueStart.getOffset();
        return doc.getText(start, valueEnd.getOffset() - start);
    }

    /** Replaces the argument's text by the value. */
    public void insertArgument(Document doc, String value) throws BadLocationException {
        int start = valueStart.getOffset();
        int length = valueEnd.getOffset() - start;
        // An empty argument has nothing to remove, so the insert goes straight in.
        if (length > 0)
            doc.remove(start, length);
        doc.insertString(start, value, null);
        // positions at an insertion point do not move forward by themselves
        valueStart = doc.createPosition(start);
        valueEnd = doc.createPosition(start + value.length());
    }
}
