/*
 * Contract for helpers that give one text component a toolbar, popup menu and clearable undo
 * history.
 */
package rus.sketchpad.gui.components.editors;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

public interface ITextHelper {
    JToolBar getToolBar();

    JPopupMenu getPopupMenu();

    void attachPopup();

    void flushUndo();

    JTextComponent getComponent();
}
