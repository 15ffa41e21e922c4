package rus.sketchpad.control.impl.sandbox;

import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.model.ICanvasObject;

/**
 * Step of a sandbox controller: an interactive step that can also be offered an object directly
 * (a selected object, or one chosen from a popup) and takes it if its filter accepts it.
 */
public interface IFSMStep extends IInteractiveStep
    {
    /**
     * Called with objects that come from outside the pointer input.
     */
    void tryObject(ICanvasObject object);
    }
