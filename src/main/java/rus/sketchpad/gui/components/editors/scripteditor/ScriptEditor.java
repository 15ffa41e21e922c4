/*
 * Wraps a JTextArea in a scroll pane that fills the panel, starting with two-space tabs, a
 * fixed-width font and no line wrapping. The setters pass straight through to the text area, and
 * setModel swaps in the caller's Document. The scroll pane sets the preferred size, and the screen
 * sets the maximum.
 */
package rus.sketchpad.gui.components.editors.scripteditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A source code editor widget.
 */
public class ScriptEditor extends JPanel {

    private static final Log log = LogFactory.getLog(ScriptEditor.class);

    private final JTextArea editor = new JTextArea();
    private final JScrollPane scrollPane;

    public ScriptEditor() {
        editor.setTabSize(2);
        editor.setAutoscrolls(true);
        // A fixed-width face keeps code columns aligned with the two-space tabs.
        editor.setFont(new Font("Courier", Font.PLAIN, 13));
        // Long lines scroll sideways instead of wrapping, which keeps code lines intact.
        editor.setLineWrap(false);

        setLayout(new BorderLayout());
        scrollPane = new JScrollPane(editor);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void setTabSize(int tabSize) {
        editor.setTabSize(tabSize);
    }

    public void setEditorFont(Font font) {
        editor.setFont(font);
    }

    public void setRows(int rows) {
        editor.setRows(rows);
    }

    public void setColumns(int columns) {
        editor.setColumns(columns);
    }

    public void setModel(Document document) {
        editor.setDocument(document);
    }

    @Override
    public Dimension getPreferredSize() {
        // Rows and columns set on the text area reach the panel's preferred size through the
        // scroll pane.
        return scrollPane.getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        // Capping at the screen size lets a stretching layout grow the editor up to, but not past,
        // the display.
        return Toolkit.getDefaultToolkit().getScreenSize();
    }
}
