package rus.sketchpad.gui.components;

import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.SwingUtilities;

/**
 * Keeps the parent window of an ObjectGathererUser up to date as the user is put into (or taken
 * out of) a window, moving the window listener with it.
 */
class GathererHierarchyListener implements HierarchyListener {

    private final ObjectGathererUser user;

    GathererHierarchyListener(ObjectGathererUser user) {
        this.user = user;
    }

    public void hierarchyChanged(HierarchyEvent e) {
        // Only a parent or displayability change can move the user into another window.
        if ((e.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED)) == 0)
            return;
        Window window = SwingUtilities.getWindowAncestor(user);
        // Nothing to move when the window is unchanged, and the window adapter is not added twice.
        if (window == user.parentWindow)
            return;
        if (null != user.parentWindow) {
            user.parentWindow.removeWindowListener(user.windowAdapter);
            // The component adapter goes too, although only FocusRestoreTask adds it, when a
            // capture starts.
            user.parentWindow.removeComponentListener(user.componentAdapter);
        }
        user.parentWindow = window;
        if (null != window) {
            // Only the window adapter is attached here. Watching for hiding starts with a capture.
            window.addWindowListener(user.windowAdapter);
        }
    }
}
