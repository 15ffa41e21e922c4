/*
 * The first test checks that getHelper gives each pane its own helper and returns the same helper
 * on a repeat call. The second runs the merge-text-and-formulae action on a selection in HTML text
 * that holds a formula. Meanwhile a Swing timer answers any shown option pane with Yes, and the
 * test checks that the text and the formula survive.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;

/** Job: rich-text panes get their own helpers, and merging text and formulae edits the selection. */
public class RichTextEditorHelperTest {
    @Test
    public void aSecondOpenPaneGetsItsOwnHelper() throws Exception {
        new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            RichTextPane first = new RichTextPane();
            // The first pane's helper is fetched before the second pane exists, so the second pane
            // must get a new helper instead of reusing it.
            RichTextEditorHelper helper = RichTextEditorHelper.getHelper(first);
            RichTextPane second = new RichTextPane();
            assertNotSame(helper, RichTextEditorHelper.getHelper(second));
            assertSame(helper, RichTextEditorHelper.getHelper(first));
        });
    }

    @Test
    public void aMergeWhoseFormulaDoesNotParseKeepsTheSelectedText() throws Exception {
        new ProgramFixture();
        // The timer fires every 100 ms on the event thread; a modal confirmation opened by the
        // action pumps events, so the timer can answer it while invokeAndWait is still running.
        Timer yes = new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION);
        });
        yes.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                RichTextPane pane = new RichTextPane();
                RichTextEditorHelper.getHelper(pane);
                pane.setText("<html><body>Sum <formula formula=\"x+1\"> now.</body></html>");
                // The selection uses document offsets, which count displayed characters, not
                // characters of the HTML source.
                pane.select(5, 10);
                pane.getActionMap().get(RichTextEditorHelper.MERGE_TEXT_AND_FORMULAE)
                        .actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, ""));
                assertTrue("the selected text stays", pane.getText().contains("now."));
                assertTrue(pane.getText().contains("formula=\"x+1\""));
            });
        } finally {
            // Stopping in finally keeps the timer from answering dialogs of later tests when this
            // one fails.
            yes.stop();
        }
    }
}
