package rus.sketchpad.gui.components.editors.richeditor;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: each open rich-text pane keeps its own helper while another pane gets one. */
public class RichTextEditorHelperTest {
    @Test
    public void aSecondOpenPaneGetsItsOwnHelper() throws Exception {
        new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            RichTextPane first = new RichTextPane();
            RichTextEditorHelper helper = RichTextEditorHelper.getHelper(first);
            RichTextPane second = new RichTextPane();
            assertNotSame(helper, RichTextEditorHelper.getHelper(second));
            assertSame(helper, RichTextEditorHelper.getHelper(first));
        });
    }
}
