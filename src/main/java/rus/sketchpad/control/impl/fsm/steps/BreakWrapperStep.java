/*
 * Wraps another interactive step so the user can abandon it: a configured key stroke, or a double
 * click when enabled, posts BREAK_EVENT to the owner instead of reaching the wrapped step. Every
 * other call, lifecycle and input alike, is forwarded unchanged, so the wrapper can stand wherever
 * the wrapped step would. setOwner must be called before input arrives, because postBreak sends
 * through the stored owner.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.KeyStroke;

import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IStepOwner;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * Wrapper that breaks the current state on a break key or double click.
 */
public class BreakWrapperStep implements IInteractiveStep {
    /**
     * One instance is shared by every wrapper, so transitions can match on this single constant.
     */
    public static final FsmEvent BREAK_EVENT = new FsmEvent("break");

    private IStepOwner owner;
    protected final IInteractiveStep wrapped;
    protected final KeyStroke breakKey;
    protected final boolean breakOnDoubleClick;

    public BreakWrapperStep(final IInteractiveStep wrapped,
                            final KeyStroke breakKey,
                            final boolean breakOnDoubleClick) {
        this.wrapped = wrapped;
        this.breakKey = breakKey;
        this.breakOnDoubleClick = breakOnDoubleClick;
    }

    /**
     * The same owner goes to the wrapped step, so its own events and the breaks reach one machine.
     */
    public void setOwner(final IStepOwner owner) {
        this.owner = owner;
        wrapped.setOwner(this.owner);
    }

    public void start() {
        wrapped.start();
    }

    public void onTargetFrameChanged(final IFrame frame) {
        wrapped.onTargetFrameChanged(frame);
    }

    public void end() {
        wrapped.end();
    }

    /**
     * Key events are compared as KeyStroke values. A stroke built for a pressed key, such as
     * Escape with no modifiers, matches only the KEY_PRESSED event; the KEY_RELEASED and KEY_TYPED
     * forms differ and pass on to the wrapped step. A null breakKey turns key breaks off. Mouse
     * events break only when double clicks are enabled and the click count is above one.
     */
    protected boolean isBreakEvent(final InputEvent e) {
        final int ID = e.getID();
        if (ID >= KeyEvent.KEY_FIRST && ID <= KeyEvent.KEY_LAST) {
            // return on key
            if (breakKey != null) {
                final KeyStroke stroke = KeyStroke.getKeyStrokeForEvent((KeyEvent) e);
                return breakKey.equals(stroke);
            }
        }
        else if (ID >= MouseEvent.MOUSE_FIRST && ID <= MouseEvent.MOUSE_LAST) {
            // return on mouse if configured
            if (breakOnDoubleClick) {
                final MouseEvent me = (MouseEvent) e;
                // In a double click the second press, its release and its click all have a count
                // of 2, so each of these three calls posts its own break.
                if (me.getClickCount() > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    public void keyTyped(final KeyEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.keyTyped(e);
        }
    }

    public void keyPressed(final KeyEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.keyPressed(e);
        }
    }

    public void keyReleased(final KeyEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.keyReleased(e);
        }
    }

    public void mousePressed(final MouseEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.mousePressed(e);
        }
    }

    public void mouseReleased(final MouseEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.mouseReleased(e);
        }
    }

    public void mouseClicked(final MouseEvent e) {
        if (isBreakEvent(e)) {
            postBreak();
        }
        else {
            wrapped.mouseClicked(e);
        }
    }

    public void mouseEntered(final MouseEvent e) {
        wrapped.mouseEntered(e);    // not events to consume
    }

    public void mouseExited(final MouseEvent e) {
        wrapped.mouseExited(e);    // not events to consume
    }

    /**
     * Drag and move skip the break test and always go to the wrapped step.
     */
    public void mouseDragged(final MouseEvent e) {
        wrapped.mouseDragged(e);
    }

    public void mouseMoved(final MouseEvent e) {
        wrapped.mouseMoved(e);
    }

    public void mouseWheelMoved(final MouseWheelEvent e) {
        wrapped.mouseWheelMoved(e);    // not events to consume
    }

    protected void postBreak() {
        owner.postEvent(BREAK_EVENT);
    }

    public void acceptPoint(final ICanvasObject target) {
        wrapped.acceptPoint(target);
    }

    public String toString() {
        return "wrapped[" + wrapped + "]";
    }
}
