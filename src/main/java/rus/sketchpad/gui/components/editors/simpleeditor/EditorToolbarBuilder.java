/*
 * Turns the action set chosen by EditorKitActions.forComponent into a toolbar, a popup menu and
 * keyboard shortcuts on the editor. Each action group becomes a run of buttons or menu items, with
 * separators placed only between groups. Toolbar and popup both read getToolbarActions, whose
 * entries come from the shared map, so a change to an action's enabled state shows in both places.
 */
package rus.sketchpad.gui.components.editors.simpleeditor;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class EditorToolbarBuilder {
    protected JTextComponent editor;
    protected EditorKitActions editorKitActions;

    public EditorToolbarBuilder(JTextComponent editor) {
        this.editor = editor;
        // Throws UnsupportedOperationException for an editor pane whose kit is neither HTML nor
        // default, so construction fails for such editors.
        this.editorKitActions = EditorKitActions.forComponent(editor);
    }

    public JToolBar getToolbar() {
        Action[][] actions = editorKitActions.getToolbarActions();
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        for (int groupIndex = 0; groupIndex < actions.length; groupIndex++) {
            Action[] group = actions[groupIndex];
            for (int actionIndex = 0; actionIndex < group.length; actionIndex++) {
                Action action = group[actionIndex];
                JButton btn = new JButton();
                btn.setAction(action);
                // setAction copies the action's name into the button text, so the text is cleared
                // afterwards to leave an icon-only button; swapping these two calls would bring
                // the label back.
                btn.setText("");
                toolbar.add(btn);
            }
            // Separators go only between groups; the four default groups, for example, produce
            // three separators.
            if (groupIndex != actions.length - 1) {
                toolbar.addSeparator();
            }
        }
        return toolbar;
    }

    public JPopupMenu getPopupMenu() {
        // Built from the same grouped list as the toolbar, so the menu items share those Action
        // instances and show their labels.
        Action[][] actions = editorKitActions.getToolbarActions();
        JPopupMenu menu = new JPopupMenu();
        for (int groupIndex = 0; groupIndex < actions.length; groupIndex++) {
            Action[] group = actions[groupIndex];
            for (int actionIndex = 0; actionIndex < group.length; actionIndex++) {
                Action action = group[actionIndex];
                menu.add(action);
            }
            if (groupIndex != actions.length - 1) {
                menu.addSeparator();
            }
        }
        return menu;
    }

    public void bindActions() {
        bindAction(EditorKitActions.CUT_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.COPY_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.PASTE_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK));
        bindAction(EditorKitActions.BOLD_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.UNDERLINE_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.ITALIC_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.SUBSCRIPT_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK));
        bindAction(EditorKitActions.SUPERSCRIPT_ACTION_NAME, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_MASK));
    }

    protected void bindAction(String actionName, KeyStroke hotKey) {
        Action action = editorKitActions.byName(actionName);
        if (null == action) return;
        InputMap inputMap = editor.getInputMap();
        ActionMap actionMap = editor.getActionMap();
        // The Action object serves as the key in both maps, linking the keystroke to the action.
        // getInputMap() returns the focused-component map, so these shortcuts fire only while the
        // editor has focus.
        inputMap.put(hotKey, action);
        actionMap.put(action, action);
    }
}
