/*
 * Ends the capture of an ObjectGathererUser when its window closes.
 */
package rus.sketchpad.gui.components;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the window of an ObjectGathererUser ends its capture.
 */
class GathererWindowAdapter extends WindowAdapter {

    private final ObjectGathererUser user;

    GathererWindowAdapter(ObjectGathererUser user) {
        this.user = user;
    }

    public void windowClosing(WindowEvent e) {
        user.releaseFocus();
    }

    /**
     * windowClosed also covers a dispose() without the close button; one close may call
     * releaseFocus twice.
     */
    public void windowClosed(WindowEvent e) {
        user.releaseFocus();
    }
}
