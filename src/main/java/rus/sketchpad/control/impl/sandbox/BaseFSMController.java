package rus.sketchpad.control.impl.sandbox;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObject;

/**
 * Base of the sandbox construction controllers: an {@link AbstractFsmController} whose steps are
 * set up with {@link #setupSteps}, which builds its objects in {@link #afterStateChanged} and names
 * the undo step with {@link #getConstructionDescription()}.
 */
public abstract class BaseFSMController extends AbstractFsmController
    {
    /**
     * Accepts only objects that are not arguments of the construction yet.
     */
    public final IBooleanObjectFilter ONLY_UNIQUE = new IBooleanObjectFilter()
        {
        public boolean evaluate(ICanvasObject object)
            {
            // Asked on every call, so an object becomes unacceptable as soon as it is an argument.
            return !containsArgument(object);
            }
        };

    protected final String undoMessageId;

    protected BaseFSMController(String typeID, String undoMessageId)
        {
        super(typeID, undoMessageId);
        // Kept as well as passed to super so subclasses can read it.
        this.undoMessageId = undoMessageId;
        }

    protected BaseFSMController(String typeID, String undoMessageId, boolean repeatable)
        {
        super(typeID, undoMessageId, repeatable);
        this.undoMessageId = undoMessageId;
        }

    protected final void setupSteps(IInteractiveStep... steps)
        {
        setSteps(steps);
        }

    /**
     * Runs the command; subclasses may ask for parameters first and then call super.
     */
    public void execute(ActionControllerEvent event)
        {
        // Goes to super directly; calling handleAction here would loop back into execute.
        super.handleAction(event);
        }

    public void handleAction(ActionControllerEvent event)
        {
        // Every action passes through execute, so an override there sees all of them.
        execute(event);
        }

    /**
     * Cancels the construction in progress.
     */
    public void operationCancelled()
        {
        cancel();
        }

    protected void enterState(Object state)
        {
        // Every state entered is forwarded, including the final one.
        afterStateChanged(state);
        }

    /**
     * Called on every state change; on the final state the objects are built from the arguments.
     */
    protected abstract void afterStateChanged(Object state);

    protected String getTransactionName()
        {
        // The description may change as arguments are gathered, so it is asked for at naming time.
        return getConstructionDescription();
        }

    protected abstract String getConstructionDescription();
    }
