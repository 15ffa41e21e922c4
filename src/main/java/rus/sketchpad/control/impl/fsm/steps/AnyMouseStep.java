/*
 * Completes the step on any mouse activity, while key and wheel events leave it waiting. Every
 * mouse listener method posts COMPLETED_EVENT through the controller. A single click can therefore
 * post it several times, once each for press, release and click, and even moving the pointer
 * counts.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.model.ICanvasObject;

/**
 * Awaits for any mouse interaction.
 */
public class AnyMouseStep extends AbstractStep {
    public AnyMouseStep(final String ID, final String name, final String description) {
        super(ID, name, description);
    }

    /**
     * Points supplied without a mouse event do not complete this step; only real mouse input does.
     */
    public void acceptPoint(final ICanvasObject target) {
        // do nothing
    }

    //******************************************************************************
    // Listener interface
    //******************************************************************************

    public void mouseClicked(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void mousePressed(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void mouseReleased(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void mouseEntered(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void mouseExited(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void mouseDragged(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    /**
     * Plain movement also completes the step, so it ends as soon as the pointer moves over the
     * component.
     */
    public void mouseMoved(final MouseEvent e) {
        getController().postEvent(COMPLETED_EVENT);
    }

    public void keyTyped(final KeyEvent e) {
        // ignore
    }

    public void keyPressed(final KeyEvent e) {
        // ignore
    }

    public void keyReleased(final KeyEvent e) {
        // ignore
    }

    /**
     * Wheel events are left out, so scrolling does not end the wait.
     */
    public void mouseWheelMoved(final MouseWheelEvent e) {
        // ignore
    }
}
