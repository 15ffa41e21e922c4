/*
 * Carries a mouse event's modifiers, button, AWT component point, caller-supplied logical location
 * and related target. getEventType maps AWT mouse ids to the type names, and createByAWTEvent
 * builds the event from an AWT MouseEvent; EventSupport uses both when dispatching.
 */
package rus.sketchpad.helpers.scripting.events.impl;

import java.awt.Point;
import java.awt.event.MouseEvent;

import rus.sketchpad.helpers.scripting.events.IEventTarget;
import rus.sketchpad.model.Vector2D;

/**
 * Mouse event.
 *
 */
public class UIMouseEvent extends UIInputEvent {
    /**
     * Button numbers are the AWT button minus one, so NOBUTTON becomes BUTTON_NONE and AWT buttons
     * 1 to 3 become left, middle and right.
     */
    public final static short BUTTON_NONE = -1;
    public static short BUTTON_LEFT = 0;
    public final static short BUTTON_MIDDLE = 1;
    public final static short BUTTON_RIGHT = 2;
    /**
     * Position in the caller's coordinate space, passed in as given and not derived from the AWT
     * point.
     */
    protected Vector2D logicalLocation;
    /**
     * Pixel position from MouseEvent.getPoint, relative to the component that received the AWT
     * event.
     */
    protected Point physicalLocation;
    protected short button;
    /**
     * A second target attached to the event; EventSupport passes itself here as well as for the
     * target.
     */
    protected IEventTarget relatedTarget;

    public UIMouseEvent(String type, IEventTarget target, IEventTarget relatedTarget, int modifiers, short button, Vector2D logicalLocation, Point physicalLocation, boolean useCapturing) {
        super(type, target, useCapturing, modifiers);
        this.relatedTarget = relatedTarget;
        this.logicalLocation = logicalLocation;
        this.physicalLocation = physicalLocation;
        this.button = button;
    }

    /**
     * These getters dereference the location objects directly, so they throw NullPointerException
     * if that location was null.
     */
    public int getPhysicalX() {
        return physicalLocation.x;
    }

    public int getPhysicalY() {
        return physicalLocation.y;
    }

    public double getLogicalX() {
        return logicalLocation.x;
    }

    public double getLogicalY() {
        return logicalLocation.y;
    }

    public short getButton() {
        return button;
    }

    public IEventTarget getRelatedTarget() {
        return relatedTarget;
    }
    public final static String MOUSE_DOWN = "mouseDown";
    public final static String MOUSE_UP = "mouseUp";
    public final static String MOUSE_DRAG = "mouseDrag";
    public final static String MOUSE_MOVE = "mouseMove";
    public final static String MOUSE_CLICK = "click";
    public final static String MOUSE_OVER = "mouseOver";
    public final static String MOUSE_OUT = "mouseOut";

    /**
     * Enter and exit map to mouseOver and mouseOut; any other id, such as a mouse wheel event,
     * throws IllegalArgumentException.
     */
    public static String getEventType(MouseEvent event) {
        String type;
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                type = MOUSE_DOWN;
                break;
            case MouseEvent.MOUSE_RELEASED:
                type = MOUSE_UP;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                type = MOUSE_DRAG;
                break;
            case MouseEvent.MOUSE_MOVED:
                type = MOUSE_MOVE;
                break;
            case MouseEvent.MOUSE_CLICKED:
                type = MOUSE_CLICK;
                break;
            case MouseEvent.MOUSE_ENTERED:
                type = MOUSE_OVER;
                break;
            case MouseEvent.MOUSE_EXITED:
                type = MOUSE_OUT;
                break;
            default:
                throw new IllegalArgumentException("Can't recognize mouse event type:" + event.getID());
        }
        return type;
    }

    public static UIMouseEvent createByAWTEvent(String type, IEventTarget eatTarget, IEventTarget relatedTarget, Vector2D realCoord, MouseEvent event) {
        int tmodifiers = translateModifiers(event);
        // Example: BUTTON3, value 3, gives 2, which is BUTTON_RIGHT; NOBUTTON, value 0, gives -1,
        // which is BUTTON_NONE.
        short bt = (short) (event.getButton() - 1);
        Point p = event.getPoint();
        // Events built here never use capturing, which matches EventSupport rejecting capture
        // registration.
        return new UIMouseEvent(type, eatTarget, relatedTarget, tmodifiers, bt, realCoord, p, false/*useCapturing*/);
    }
}
