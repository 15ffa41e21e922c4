/*
 * A point-picking tool step that can also end its state on a chosen key stroke. Each key event
 * goes to the parent tool first and is then compared with strokeTrigger. On a match, the step
 * pushes its marker onto the controller's arguments and posts triggerEvent. setStrokeTriggers must
 * be called before any key event arrives, since the comparison calls equals on that field.
 */
package app.transform2;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import filter.Filter;

import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.model.ModelHelpers;

public class KeyTriggeredStep extends SmartPointTool {

    private FsmEvent triggerEvent;
    private KeyStroke strokeTrigger;
    private Object marker;
    private boolean onlyInEditor = false;

    public KeyTriggeredStep(String name, String titleId, String cursorId) {
        super(name, titleId, cursorId);
    }

    public KeyTriggeredStep(String name, String titleId, String cursorId, Filter filter) {
        super(name, titleId, cursorId, filter);
    }

    public void setTriggerEvent (FsmEvent event) {
        this.triggerEvent = event;
    }

    public void setStrokeTriggers (KeyStroke stroke) {
        this.strokeTrigger = stroke;
    }

    public void setMarker (Object marker) {
        this.marker = marker;
    }

    public boolean isOnlyEditorInterraptable () {
        return onlyInEditor;
    }

    public void setOnlyEditorInterraptable (boolean onlyInEditor) {
        this.onlyInEditor = onlyInEditor;
    }

    @Override
    public void keyPressed(KeyEvent e) {

        super.keyPressed(e);

        fireIfTriggered(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {

        super.keyReleased(e);

        fireIfTriggered(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {

        super.keyTyped(e);

        fireIfTriggered(e);
    }

    private void fireIfTriggered(KeyEvent e) {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);

        // KeyStroke.getKeyStrokeForEvent returns a released stroke for KEY_RELEASED and a
        // character stroke for KEY_TYPED, so a pressed stroke such as getKeyStroke("ENTER")
        // matches only in keyPressed.
        if (strokeTrigger.equals(stroke) ){

            if (!onlyInEditor || ModelHelpers.isEditor(getSheet())){
                // The marker goes onto the argument stack before the event is posted; the
                // controllers' createTransform expects it as the last argument.
                getController().pushArgument(marker);
                getController().postEvent(triggerEvent);
            }
        }
    }

}
