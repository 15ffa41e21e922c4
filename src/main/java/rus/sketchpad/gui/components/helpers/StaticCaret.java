package rus.sketchpad.gui.components.helpers;

import java.awt.Graphics;

import javax.swing.text.DefaultCaret;

/**
 * Caret of read-only renderers: it is never shown, never blinks and never scrolls the component
 * to the caret position.
 */
public class StaticCaret extends DefaultCaret {

    public StaticCaret() {
        super();
        // Document changes do not move the caret, so they never scroll the component.
        setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        setBlinkRate(0);
    }

    public void paint(Graphics g) {
    }

    public boolean isVisible() {
        return false;
    }

    public void setVisible(boolean e) {
        // Any request to show the caret leaves it hidden.
        super.setVisible(false);
    }

    /**
     * Empty, so caret moves never scroll the component.
     */
    protected void adjustVisibility(java.awt.Rectangle nloc) {
    }
}
