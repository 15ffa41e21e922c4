/*
 * Logs each change of the keyboard focus owner at warn level as old and new value. Each call to
 * the installer adds another listener, so repeated calls repeat every line.
 */
package rus.sketchpad.gui;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FocusLogger {

    private static final Log log = LogFactory.getLog(FocusLogger.class);

    private FocusLogger() {}

    public static void installFocusLogger() {
        KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Only the "focusOwner" property is watched, so other focus properties such as the focused
        // window are not logged.
        mgr.addPropertyChangeListener("focusOwner", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                log.warn("focus changed:" + evt.getOldValue() + " -> " + evt.getNewValue());
            }
        });
    }
}
