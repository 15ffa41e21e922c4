/*
 * Keeps the movable and removable checkboxes enabled only while the selectable checkbox is ticked,
 * updating them on every change.
 */
package rus.sketchpad.gui.dialogs.objects;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.DialogPageHelper;

public class MRPanelController extends DialogPageHelper {
    public MRPanelController(JComponent dialog) {
        super(dialog);
        final JCheckBox chkSelectable = (JCheckBox) engine.find("selectable");
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean isSelectable = chkSelectable.isSelected();
                setEnabled("movable", isSelectable);
                setEnabled("removable", isSelectable);
            }
        };
        chkSelectable.addChangeListener(listener);
        // One direct call makes the initial enabled state match the checkbox before any user
        // change; the listener never reads its event, so null is accepted.
        listener.stateChanged(null);
    }
}
