/*
 * Checks that HtmlStyle turns the relative CSS font size "+2" into the absolute size 18pt in the
 * style string it writes with the flags (false, true).
 */
package rus.sketchpad.gui.mathml.editorkit;

import static org.junit.Assert.assertEquals;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;

import org.junit.Test;

public class HtmlStyleTest {

    @Test
    public void relativeFontSizeIsAStepFromTheBaseSize() {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        attrs.addAttribute(CSS.Attribute.FONT_SIZE, "+2");
        assertEquals("style=\"font-size:18pt;\"", HtmlStyle.fromAttributes(attrs).toStyleString(false, true));
    }
}
