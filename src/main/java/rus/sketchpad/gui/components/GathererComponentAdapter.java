package rus.sketchpad.gui.components;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Watches the window of a capturing ObjectGathererUser: when the window is hidden for good (not
 * for the modality switch, which shows it again at once) the capture ends.
 */
class GathererComponentAdapter extends ComponentAdapter {

    private final ObjectGathererUser user;

    GathererComponentAdapter(ObjectGathererUser user) {
        this.user = user;
    }

    public void componentHidden(ComponentEvent e) {
        // Hiding a window leaves it displayable, but disposing it does not. Only a disposed window
        // ends the capture.
        if (null != user.parentWindow && !user.parentWindow.isDisplayable()) {
            user.releaseFocus();
        }
    }
}
