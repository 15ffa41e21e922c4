/*
 * Keeps the popup menu for BaseDropDownButton in a field that returns it. The menu passed to the
 * constructor can later be replaced through setPopupMenu.
 */
package rus.sketchpad.gui.components;

import javax.swing.JPopupMenu;

/**
 * Drop-down button over a fixed popup menu.
 */
public class SimpleDropDownButton extends BaseDropDownButton {

    private JPopupMenu popupMenu;

    public SimpleDropDownButton(JPopupMenu popupMenu) {
        super();
        this.popupMenu = popupMenu;
    }

    protected JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }
}
