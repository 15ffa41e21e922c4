/*
 * Builds the written text in an in-memory buffer and turns numeric character references back into
 * characters. A write of exactly "&#" opens a reference, the next write is read as a decimal code,
 * and ";" closes it, so each piece must arrive in its own call.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.io.Writer;

public class UnescapedHtmlWriter extends Writer {

    private boolean inEntity = false;

    private StringBuffer buffer;

    public UnescapedHtmlWriter() {
        buffer = new StringBuffer();
    }

    @Override
	public void write(char[] cbuf, int off, int len) {
        String s = new String(cbuf, off, len);

        if ("&#".equals(s) && !inEntity) {
            inEntity = true;
            return;
        } else if (";".equals(s) && inEntity) {
            inEntity = false;
            return;
        }

        if (inEntity) {
            // A chunk such as "65" is appended as 'A'; a non-numeric chunk throws
            // NumberFormatException.
            char c = (char) Integer.parseInt(s);
            buffer.append(c);
        } else {
            buffer.append(s);
        }
    }

    @Override
	public void flush() {
        // ignore

    }

    @Override
	public void close() {
        // ignore
    }

    @Override
	public String toString() {
        return buffer.toString();
    }
}
