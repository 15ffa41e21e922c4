package rus.sketchpad.control.impl.fsm;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * Step of a command: an FSM state that also receives key and mouse input
 * events.
 */

public interface IInteractiveStep extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener,
    IState
    {

    /**
     * Registers owner FSM controller for the given step.
     * 
     * @param owner
     *        FSM controller that is going to control step lifecycle
     */

    void setOwner(IStepOwner owner);

    void start();

    void end();

    /**
     * Accepts specified object at the step.
     * 
     * @param object
     *        object being processed at the step
     */

    void acceptPoint(ICanvasObject object);


    /**
     * Called when the controller's target frame changes; the base step does nothing.
     */
    void onTargetFrameChanged(IFrame newTarget);
    }
