/*
 * Holds the modifier-key state shared by keyboard and mouse events as a small bit set. modifiersOf
 * packs an AWT input event's flags into that set, and the getters test single bits.
 */
package events;

import java.awt.event.InputEvent;

import event.EventTarget;

public abstract class ModifierEvent extends BaseEvent {
    /** bit set: 1 - shift, 2 - control, 4 - alt, 8 - meta */
    protected int modifiers;

    protected ModifierEvent(String type, EventTarget target, boolean canBubble, int modifiers) {
        super(type, target, canBubble);
        this.modifiers = modifiers;
    }

    public boolean getCtrlKey() {return (modifiers & 2) != 0;}
    public boolean getShiftKey() {return (modifiers & 1) != 0;}
    public boolean getAltKey() {return (modifiers & 4) != 0;}
    public boolean getMetaKey() {return (modifiers & 8) != 0;}


    public static int modifiersOf(InputEvent event) {
        int result = 0;
        // Each flag sets its own bit, so several keys can combine: Ctrl and Shift held together
        // give 2 | 1 = 3, and then getCtrlKey and getShiftKey are both true.
        if (event.isControlDown()) result |= 2;
        if (event.isAltDown()) result |= 4;
        if (event.isShiftDown()) result |= 1;
        if (event.isMetaDown()) result |= 8;
        return result;
    }

}
