package rus.sketchpad.gui.components.editors.simpleeditor;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Plain-text editor of markup: a text area with the toolbar, popup menu and key bindings of its
 * action set (tags are inserted as literal text). Form layouts create it by the tag
 * "simple-editor" and bind their property to its text component.
 */
public class SimpleEditor extends JPanel {

    public final JTextComponent editor;

    private final EditorToolbarBuilder toolbarBuilder;

    public SimpleEditor() {
        // Three rows and twenty columns by default.
        this(new JTextArea(3, 20));
    }

    public SimpleEditor(JTextComponent editor) {
        super(new BorderLayout());
        this.editor = editor;
        toolbarBuilder = new EditorToolbarBuilder(editor);
        // Toolbar, popup and key bindings all come from the same builder, so they share the same
        // actions.
        toolbarBuilder.bindActions();

        add(toolbarBuilder.getToolbar(), BorderLayout.NORTH);
        add(new JScrollPane(editor), BorderLayout.CENTER);

        final JPopupMenu popup = toolbarBuilder.getPopupMenu();
        editor.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The popup trigger comes on press on some platforms and on release on others, so
                // both are checked.
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    public String getText() {
        return editor.getText();
    }

    public void setText(String text) {
        editor.setText(text);
    }
}
