package rus.sketchpad.gui.components;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingUtilities;

/**
 * Focus of an ObjectChooserField2: the panel hands its focus on to the combo; when the focus
 * leaves the field and its tool window for good, a running capture ends.
 */
class FocusHandler implements FocusListener {

    private final ObjectChooserField2 field;

    FocusHandler(ObjectChooserField2 field) {
        this.field = field;
    }

    public void focusGained(FocusEvent e) {
        // Focus arriving at the field panel itself is handed on to label; focus that lands on
        // label directly only repaints.
        if (e.getComponent() == field) {
            field.label.requestFocusInWindow();
        }
        field.repaint();
    }

    public void focusLost(FocusEvent e) {
        Component opposite = e.getOppositeComponent();
        // Temporary losses, such as a window deactivating, and losses with no known receiver keep
        // the capture.
        if (e.isTemporary() || null == opposite)
            return;
        // Moving into a child of the field, such as its combo, is not leaving it.
        if (SwingUtilities.isDescendingFrom(opposite, field))
            return;
        // a focus moving to another window (e.g. the canvas) is what capturing is for
        if (SwingUtilities.getWindowAncestor(opposite) != SwingUtilities.getWindowAncestor(field))
            return;
        // Only a capture held by this field's own callback is ended.
        if (field.isGathererCaptured(field.callback)) {
            field.releaseGathererCapture(field.callback);
        }
    }
}
