package rus.sketchpad.helpers.scripting.events.impl;

import java.awt.event.InputEvent;

import rus.sketchpad.helpers.scripting.events.IEventTarget;

/**
 * Base of the user input events (keyboard, mouse): carries the modifier keys held down.
 */
public abstract class UIInputEvent extends BaseEvent {
    /**
     * bit set: 1 - shift, 2 - control, 4 - alt, 8 - meta
     */
    protected int modifiers;

    protected UIInputEvent(String type, IEventTarget target, boolean useCapturing, int modifiers) {
        super(type, target, useCapturing);
        this.modifiers = modifiers;
    }

    /**
     * The getters test only bits 1, 2, 4 and 8; any other bit is ignored.
     */
    public boolean getCtrlKey() {
        return (modifiers & 2) != 0;
    }

    public boolean getShiftKey() {
        return (modifiers & 1) != 0;
    }

    public boolean getAltKey() {
        return (modifiers & 4) != 0;
    }

    public boolean getMetaKey() {
        return (modifiers & 8) != 0;
    }

    /**
     * Translates the AWT modifiers into the bit set of the modifiers field.
     */
    public static int translateModifiers(InputEvent event) {
        // Each AWT flag sets the bit its getter tests, so the two must change together. Shift and
        // alt held give 1 | 4 = 5.
        int result = 0;
        if (event.isShiftDown()) {
            result |= 1;
        }
        if (event.isControlDown()) {
            result |= 2;
        }
        if (event.isAltDown()) {
            result |= 4;
        }
        if (event.isMetaDown()) {
            result |= 8;
        }
        return result;
    }
}
