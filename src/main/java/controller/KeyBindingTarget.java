/*
 * Lets callers bind a key stroke to a command id.
 */
package controller;

import javax.swing.KeyStroke;

public interface KeyBindingTarget {

    public void bindKey(KeyStroke stroke, String commandID);
}
