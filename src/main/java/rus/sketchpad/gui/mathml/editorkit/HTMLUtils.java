/*
 * Dumps a Swing text document's element tree as indented text for debugging; printElement walks it
 * depth-first, writing each element's line before its children's.
 */
package rus.sketchpad.gui.mathml.editorkit;

import java.io.PrintStream;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Debug helpers for HTML documents.
 */
public final class HTMLUtils {

    private HTMLUtils() {
    }

    /**
     * Prints the element tree under elem: one line per element with its name, offsets and
     * attributes, and the text of leaf elements; children are indented two spaces deeper.
     */
    public static void printElement(Document doc, Element elem, PrintStream out, String indent) {
        StringBuffer line = new StringBuffer(indent);
        line.append('<').append(elem.getName()).append('>');
        line.append(" [").append(elem.getStartOffset()).append(", ").append(elem.getEndOffset()).append(')');
        AttributeSet attributes = elem.getAttributes();
        for (Enumeration names = attributes.getAttributeNames(); names.hasMoreElements();) {
            Object name = names.nextElement();
            // The element's name is already shown in the angle brackets, so its name attribute is
            // skipped rather than printed twice.
            if (name == StyleConstants.NameAttribute)
                continue;
            line.append(' ').append(name).append('=').append(attributes.getAttribute(name));
        }
        if (elem.isLeaf()) {
            try {
                // Leaf text covers the half-open range shown, so [3, 7) reads four characters;
                // newlines become a literal backslash-n to keep each element on one line.
                String text = doc.getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
                line.append(" \"").append(text.replace("\n", "\\n")).append('"');
            } catch (BadLocationException e) {
                // A bad range still prints the element, with a marker in place of its text.
                line.append(" (bad location)");
            }
        }
        out.println(line);
        // Each level of recursion adds two spaces of indent.
        for (int i = 0; i < elem.getElementCount(); i++) {
            printElement(doc, elem.getElement(i), out, indent + "  ");
        }
    }
}
