package rus.sketchpad.gui.components;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the tool window of an ObjectChooserField2 returns to the short mode (the dialog shows
 * again) and gives the tool window's combo back its own model.
 */
class ToolWindowListener extends WindowAdapter {

    private final ToolWindow window;

    ToolWindowListener(ToolWindow window) {
        this.window = window;
    }

    public void windowClosing(WindowEvent e) {
        // Runs on the close request, before the window is gone.
        window.chooser.switchMode(false);
    }

    public void windowClosed(WindowEvent e) {
        // Runs only after the window is really disposed, so the combo keeps the shared model until
        // then.
        window.label.setModel(window.oldModel);
    }
}
