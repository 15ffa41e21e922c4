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

/**
 * Helper class to handle various editor actions, perform common binding tasks and so on.
 */
public class EditorActions {

  /** Common text component that should be bound to actions. */
  protected JTextComponent editor;

  /** Instance of the {@link AbstractEditorKitActions} used to retrieve action lists from. */
  protected AbstractEditorKitActions editorKitActions;

  /**
   * Constructs the provider.
   * @param editor instance of {@link JTextComponent}
   */
  public EditorActions(JTextComponent editor) {
    this.editor = editor;
    // The action set is chosen from the component itself, so toolbar, popup and bindings all draw
    // on the same provider.
    editorKitActions = AbstractEditorKitActions.forComponent(editor);
  }

  /**
   * Returns required toolbar that allows to perform Cut&Co actions. In fact, this method creates toolbar
   * dynamically according to the toolbar hint, returned from the editor kit actions.
   * @return {@code JToolbar} toolbar for editing text
   */
  public JToolBar getToolbar() {
    Action[][] actions = editorKitActions.getToolbarActions();

    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    toolbar.setRollover(true);

    // Each inner array is one button group. Separators go only between groups, never after the
    // last one.
    for (int i = 0; i < actions.length; i++) {
      for (int j = 0; j < actions[i].length; j++) {
        JButton b = new JButton();
        b.setAction(actions[i][j]);
        // The text is cleared after setAction, because setAction copies the action's name onto the
        // button. Toolbar buttons are icon-only.
        b.setText("");
        toolbar.add(b);
      }
      if (i != actions.length - 1) {
        toolbar.addSeparator();
      }
    }

    return toolbar;
  }

  /**
   * Returns required popup menu. In fact, this method creates popup menu dynamically according
   * to the hint, returned from the editor kit actions.
   * @return popup menu for editing text
   */
  public JPopupMenu getPopupMenu() {
    Action[][] actions = editorKitActions.getPopupMenuActions();

    JPopupMenu popup = new JPopupMenu();

    for (int i = 0; i < actions.length; i++) {
      for (int j = 0; j < actions[i].length; j++) {
        popup.add(actions[i][j]);
      }
      // Same grouping rule as the toolbar: separators only between groups. Popup items keep the
      // action text.
      if (i != actions.length - 1) {
        popup.addSeparator();
      }
    }

    return popup;
  }

  /**
   * Binds some useful edit actions to the editor. Actions involves cut&paste actions and so on.
   */
  public void bindActions() {
    // Names must match the keys registered by the provider. An unknown name is silently skipped in
    // bindAction.
    bindAction("cut", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK));
    bindAction("copy", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK));
    bindAction("paste", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK));
    bindAction("bold", KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
    bindAction("underline", KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK));
    bindAction("italic", KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
    bindAction("subscript", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK));
    bindAction("superscript", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_MASK));
  }

  /**
   * A helper method that allows to bind an action from the {@link #editorKitActions} to {@link #editor} by the specified name.
   * @param name action name that is provided by the {@link #editorKitActions} instance
   * @param ks key stroke for binding the action
   */
  protected void bindAction(String name, KeyStroke ks) {
    Action a = editorKitActions.byName(name);
    // A provider without this action leaves the keystroke unbound instead of failing.
    if (null == a) {
      return;
    }

    InputMap im = editor.getInputMap();
    ActionMap am = editor.getActionMap();

    // The action object itself is the key linking the input map to the action map. No separate
    // string command is needed.
    im.put(ks, a);
    am.put(a, a);
  }

}
