package rus.sketchpad.control.impl.sandbox;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * Base of the sandbox steps: an {@link AbstractStep} whose name, status title and cursor come
 * first, which completes through {@link #changeState(FsmEvent)} and hears of target frame changes
 * through {@link #targetFrameChanged(IFrame)}.
 */
public abstract class AbstractFSMStep extends AbstractStep implements IFSMStep
    {
    /**
     * The event a step posts when it has its object.
     */
    public static final FsmEvent COMPLETED = COMPLETED_EVENT;

    /**
     * Name, status title id and cursor id are handed on unchanged to AbstractStep.
     */
    protected AbstractFSMStep(String name, String titleId, String cursorId)
        {
        super(name, titleId, cursorId);
        }

    /**
     * Posts the event to the owning controller, which moves on when the current input is handled.
     */
    protected void changeState(FsmEvent event)
        {
        postEvent(event);
        }

    /**
     * Does nothing by default; steps that depend on the target frame override this.
     */
    public void targetFrameChanged(IFrame frame)
        {
        // no-op
        }

    /**
     * Only forwards, so subclasses override targetFrameChanged alone.
     */
    public void onTargetFrameChanged(IFrame newTarget)
        {
        targetFrameChanged(newTarget);
        }

    /**
     * Objects offered by the controller (from the selection) are tried against the step.
     */
    public void acceptPoint(ICanvasObject object)
        {
        tryObject(object);
        }

    /**
     * Default for IFSMStep; steps that take objects override it and apply their own filter.
     */
    public void tryObject(ICanvasObject object)
        {
        // a step that takes no objects ignores them
        }
    }
