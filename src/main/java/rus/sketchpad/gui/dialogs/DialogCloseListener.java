/*
 * Callback told which AbstractCallbackDialog has just been closed.
 */
package rus.sketchpad.gui.dialogs;

public interface DialogCloseListener {
    void closed(AbstractCallbackDialog dialog);
}
