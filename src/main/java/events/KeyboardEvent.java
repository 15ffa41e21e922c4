/*
 * Converts an AWT key event into a modifier event that also carries the key code and the typed
 * character. create reads the modifier bits through ModifierEvent.modifiersOf and builds a
 * non-bubbling event; the four key getters read the same bits as the base class.
 */
package events;

import java.awt.event.KeyEvent;

import event.EventTarget;

public class KeyboardEvent extends ModifierEvent {
    protected int keyCode;
    protected int charCode;

    public KeyboardEvent(String type, EventTarget target, int modifiers,int keyCode, int charCode, boolean canBubble) {
        super(type, target, canBubble, modifiers);
        this.keyCode = keyCode;
        this.charCode = charCode;
    }

    @Override
    public boolean getCtrlKey() {return (modifiers & 2) != 0;}
    @Override
    public boolean getShiftKey() {return (modifiers & 1) != 0;}
    @Override
    public boolean getAltKey() {return (modifiers & 4) != 0;}
    @Override
    public boolean getMetaKey() {return (modifiers & 8) != 0;}

    public int getKeyCode()  {return keyCode;}
    public int getCharCode()  {return charCode;}

    public static KeyboardEvent create(String type, EventTarget target,  KeyEvent event) {
        int modifiers = modifiersOf(event);
        int keyCode = event.getKeyCode();
        // For key events that produce no character, AWT reports CHAR_UNDEFINED, which is stored
        // here as its int value.
        char charCode = event.getKeyChar();

        return new KeyboardEvent(type, target, modifiers, keyCode, charCode, false);
    }
}
