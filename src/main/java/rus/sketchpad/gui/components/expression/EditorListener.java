package rus.sketchpad.gui.components.expression;

import java.awt.event.KeyEvent;

import rus.sketchpad.model.ICanvasObject;

/**
 * Provides functionality to communicate with expression editor.
 */
public interface EditorListener {

    /**
     * This method provides a possibility to send an non-processed event down to
     * the editor that might request more control over input events.
     */
    void dispatchEvent(KeyEvent ke);

    /**
     * Notifies the client about a gathered object. Gathered objects may be
     * e.g. simple canvas object that is not directly owned by other objects.
     * After an object is gathered, it might be inserted into the parser output.
     */
    void objectGathered(ICanvasObject co);

    /**
     * This notification is used for giving a notice to client classes, that
     * they may revive their previously obtained focus.
     */
    void objectMissed();

    /**
     * This notification is used to inform clients of the fact that editor has
     * just got a focus. After that, keyboard focus should be directed
     * exclusively to the editor until the client receives
     * {@link #focusReleased()}.
     */

    void focusCaptured();

    /**
     * This notification is used to inform clients of the fact that editor is
     * releasing it's captured focus.
     */
    void focusReleased();

}
