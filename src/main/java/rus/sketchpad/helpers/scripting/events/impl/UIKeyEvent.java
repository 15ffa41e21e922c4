/*
 * Carries a keyboard event's modifier bits, key code and character. createByAWTEvent builds it
 * from an AWT KeyEvent after getEventType has mapped the AWT id to one of the three type names.
 */
package rus.sketchpad.helpers.scripting.events.impl;

import java.awt.event.KeyEvent;

import rus.sketchpad.helpers.scripting.events.IEventTarget;

/**
 * Key input event
 *
 */
public class UIKeyEvent extends UIInputEvent {
    public final static String KEY_DOWN = "keyDown";
    public final static String KEY_UP = "keyUp";
    public final static String KEY_TYPE = "keyType";
    /**
     * actual key code
     */
    protected int keyCode;

    /**
     * Unicode
     */
    protected int charCode;

    public UIKeyEvent(String type, IEventTarget target, int modifiers, int codeKey, int charCode, boolean useCapturing) {
        super(type, target, useCapturing, modifiers);
        this.keyCode = codeKey;
        this.charCode = charCode;
    }


    /**
     * The bits are read as shift 1, ctrl 2, alt 4 and meta 8; for example, modifiers 3 reports
     * ctrl and shift but not alt or meta.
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

    public int getKeyCode() {
        return keyCode;
    }

    public int getCharCode() {
        return charCode;
    }

    public static UIKeyEvent createByAWTEvent(String type, IEventTarget eatTarget, KeyEvent event) {
        // Modifiers come from translateModifiers in the superclass. The key char is widened to
        // int, so for pressed and released events it can hold KeyEvent.CHAR_UNDEFINED.
        int tmodifiers = translateModifiers(event);
        int code = event.getKeyCode();
        char keychar = event.getKeyChar();
        return new UIKeyEvent(type, eatTarget, tmodifiers, code, keychar, false/*useCapturing*/);
    }

    public static String getEventType(KeyEvent keyEvent) {
        String type;
        // Only the three keyboard ids are mapped; any other id throws IllegalArgumentException
        // naming that id.
        switch (keyEvent.getID()) {
            case KeyEvent.KEY_TYPED:
                type = UIKeyEvent.KEY_TYPE;
                break;
            case KeyEvent.KEY_PRESSED:
                type = UIKeyEvent.KEY_DOWN;
                break;
            case KeyEvent.KEY_RELEASED:
                type = UIKeyEvent.KEY_UP;
                break;
            default:
                throw new IllegalArgumentException("Can't recognize key event type:" + keyEvent.getID());
        }
        return type;
    }
}
