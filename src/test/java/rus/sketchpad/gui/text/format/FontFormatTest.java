package rus.sketchpad.gui.text.format;

import static org.junit.Assert.*;

import java.awt.Font;

import org.junit.Test;

/** Job: a text format's font follows its size, style and script style as they are changed. */
public class FontFormatTest {

    /** As shrinkScriptStyle does to an index, after the format's font was already asked for. */
    @Test
    public void fontFollowsChangesMadeAfterItWasAskedFor() {
        FontFormat format = FontFormat.createDefault();
        assertEquals(64f, format.getFont().getSize2D(), 1e-6);
        format.setScriptStyle(format.getScriptStyle().next());
        assertEquals(64f * 0.7f, format.getFont().getSize2D(), 1e-4);
        format.setBold(true);
        assertEquals(Font.BOLD, format.getFont().getStyle());
        format.copyValuesFrom(FontFormat.createDefault());
        assertEquals(64f, format.getFont().getSize2D(), 1e-6);
    }
}
