/*
 * Contract between an inline editor and its owner: lifecycle notifications, plus event hooks whose
 * Result tells the editor to submit, reset or ignore.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public interface InlineEditorCallback {
    enum Result{SUBMIT,RESET,IGNORE}

    void editorCreated(JComponent editor);
    
    void submitted(Object value);

    void resetted();

    InlineEditorCallback.Result dispatchEvent(KeyEvent keyEvent);

    InlineEditorCallback.Result dispatchEvent(MouseEvent e);
}
