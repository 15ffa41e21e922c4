package rus.sketchpad.gui.components;

/**
 * Runs after a capture started: the window of the ObjectGathererUser is watched from now on (so
 * the capture ends with it) and brought back to the front over the canvas.
 */
class FocusRestoreTask implements Runnable {

    private final ObjectGathererUser user;

    FocusRestoreTask(ObjectGathererUser user) {
        this.user = user;
    }

    public void run() {
        // A user that is not in a window has nothing to watch.
        if (null == user.parentWindow)
            return;
        // Removing first means repeated captures never register the adapter twice.
        user.parentWindow.removeComponentListener(user.componentAdapter);
        user.parentWindow.addComponentListener(user.componentAdapter);
        if (user.parentWindow.isVisible())
            user.parentWindow.toFront();
    }
}
