/*
 * Keeps the owning step's popupShown flag in step with the selection popup: true while the popup
 * is visible, false once it is hidden or canceled. While the flag is true, the step skips hit
 * testing on mouse moves and presses.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * tracks whether the selection popup menu is shown
 */
class SelectObjectPopupListener implements PopupMenuListener {
    final SelectObjectStep step;

	SelectObjectPopupListener(SelectObjectStep step) {
        this.step = step;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        step.popupShown = true;
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        step.popupShown = false;
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
        step.popupShown = false;
    }
}
