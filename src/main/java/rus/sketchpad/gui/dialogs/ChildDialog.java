package rus.sketchpad.gui.dialogs;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * A callback dialog that belongs to another window: the first time it is shown it is centred on
 * its owner.
 */
public abstract class ChildDialog extends AbstractCallbackDialog {

    private boolean placed = false;

    protected ChildDialog() {
        super();
    }

    protected ChildDialog(Frame owner) {
        super(owner);
    }

    protected ChildDialog(Dialog owner) {
        super(owner);
    }

    public void setVisible(boolean visible) {
        // Centred only on the first showing; later showings keep the dialog where it was.
        if (visible && !placed) {
            placed = true;
            // A dialog with no size yet is packed first, so centring uses its real size.
            if (getWidth() == 0 || getHeight() == 0)
                pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }
}
