package rus.sketchpad.control.impl.sandbox;

import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObject;

/**
 * Sandbox controller that keeps a preview of the construction: {@link #updatePreview} renews it
 * on every state change, and a step reaches the current step preview through a
 * {@link PreviewAccessor}.
 */
public abstract class BasePreviewableController extends PreviewStep
    {
    /**
     * Accepts only objects that are not arguments of the construction yet.
     */
    public final IBooleanObjectFilter ONLY_UNIQUE = new IBooleanObjectFilter()
        {
        public boolean evaluate(ICanvasObject object)
            {
            // Asked on every call, so the answer follows the current argument list.
            return !containsArgument(object);
            }
        };

    protected BasePreviewableController(String typeID, String undoMessageId)
        {
        super(typeID, undoMessageId);
        }

    protected final void setupSteps(IInteractiveStep... steps)
        {
        setSteps(steps);
        }

    protected ICanvasObject buildPreview(ICanvasObject previous)
        {
        // The previous preview is passed on so updatePreview can renew it or return a new one.
        return updatePreview(previous);
        }

    /**
     * Creates or renews the construction preview; may also set the current step preview.
     */
    protected abstract ICanvasObject updatePreview(ICanvasObject preview);

    /**
     * Gives a step the controller's current step preview (e.g. the point that follows the cursor).
     */
    public static class PreviewAccessor implements IPreviewProvider
        {
        /**
         * Any PreviewStep will do, not only a BasePreviewableController.
         */
        private final PreviewStep controller;

        public PreviewAccessor(PreviewStep controller)
            {
            this.controller = controller;
            }

        public ICanvasObject getPreview()
            {
            // Read on each call, never cached, so the step gets the current step preview.
            return controller.getCurrentStepPreview();
            }
        }
    }
