/*
 * Declares a keyboard dispatcher that attaches to a component and maps key strokes to command IDs.
 */
package rus.sketchpad.control.impl;

import java.awt.Component;

import javax.swing.KeyStroke;

public interface IKeyboardDispatcher {

    void attach(Component component);
    
    void detach();

    void reset();

    void bind(KeyStroke key, String commandId);

    void unbind(KeyStroke key);
    
    void activatedCommand(String commandId);

}
