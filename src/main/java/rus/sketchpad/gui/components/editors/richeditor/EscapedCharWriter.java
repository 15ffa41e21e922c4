/*
 * Collects everything written into one string and turns decimal character references back into
 * characters. Serializer output given as three writes, "&#", "233" and ";", becomes the single
 * char with code 233.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.io.IOException;
import java.io.Writer;

/**
 * Collects written text, turning numeric character references back into characters
 */
public class EscapedCharWriter extends Writer {
    private boolean writingEscapedChar=false;
    private StringBuilder result=new StringBuilder();

    public void write(char[] cbuf, int off, int len) throws IOException {
        String text=new String(cbuf,off,len);
        // A reference is recognised only when "&#" and ";" each arrive as a whole write call.
        if("&#".equals(text) && !writingEscapedChar) {
            writingEscapedChar=true;
            return;
        } else if(";".equals(text) && writingEscapedChar) {
            writingEscapedChar=false;
            return;
        } else if(writingEscapedChar) {
            // The text between the markers must be a decimal number, or parseInt throws
            // NumberFormatException; the cast keeps the low 16 bits.
            char c=(char)Integer.parseInt(text);
            result.append(c);
        } else {
            result.append(text);
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
