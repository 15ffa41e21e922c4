/*
 * Turns an AWT mouse event into an event that carries both a logical position (a Vector2D supplied
 * by the caller) and the physical pixel point from AWT. It also holds a zero-based button number,
 * the modifier bits and an optional related target. EventDispatcher.dispatchMouseEvent calls
 * create with itself as both the target and the related target.
 */
package events;

import java.awt.Point;
import java.awt.event.MouseEvent;

import event.EventTarget;
import rus.sketchpad.model.Vector2D;

/** MouseEvent2 -- a MouseEvent-like event carrying both logical and physical positions. */
public class MouseEvent2 extends ModifierEvent {

    protected Vector2D logicalPosition;
    protected Point physicalPosition;
    protected short button;
    protected EventTarget relatedTarget;


    public MouseEvent2(String type, EventTarget target,
                       EventTarget relatedTarget, int modifiers,
                       short button, Vector2D logicalPosition,
                       Point physicalPosition, boolean canBubble) {
        super(type, target, canBubble, modifiers);
        this.relatedTarget = relatedTarget;
        this.logicalPosition = logicalPosition;
        this.physicalPosition = physicalPosition;
        this.button = button;
    }

    /**
     * The position getters read fields directly, so they throw NullPointerException if the event
     * was built with a null position.
     */
    public int getPhysicalX()  {return physicalPosition.x;}
    public int getPhysicalY()  {return physicalPosition.y;}
    public double getLogicalX()  {return logicalPosition.x;}
    public double getLogicalY()  {return logicalPosition.y;}
    public short getButton()  {return button;}
    public EventTarget getRelatedTarget()  {return this.relatedTarget;}

    public static MouseEvent2 create(String type,
                                    EventTarget target,
                                    EventTarget relatedTarget,
                                    Vector2D logicalPosition, MouseEvent event
                                    ) {
        int modifiers = modifiersOf(event);
        // AWT numbers buttons from 1 and uses 0 for no button, so subtracting 1 makes them
        // zero-based: BUTTON1 becomes 0, BUTTON3 becomes 2, and a move with no button becomes -1.
        short button = (short)(event.getButton() - 1);
        // event.getPoint supplies the physical position in the source component's pixel
        // coordinates.
        return new MouseEvent2(type, target, relatedTarget, modifiers, button, logicalPosition, event.getPoint(), false);
    }
}
