package rus.sketchpad.control.impl.fsm;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import filter.Filter;

/**
 * Base class for commands that keep a preview of the construction and of the
 * current step on the sheet.
 */

public abstract class PreviewStep extends AbstractFsmController implements IWorkbookSheetListener
    {
    /**
     * Preview objects live on the sheet but are not arguments unless pushed; the cleanup code
     * checks containsArgument before removing them.
     */
    protected ICanvasObject constructionPreview;
    protected ICanvasObject currentStepPreview;

    /**
     * Filter that excludes the collected arguments and both previews, so picking never returns the
     * command's own objects.
     */
    public final Filter excludeFilter = new Filter()
        {
        public boolean evaluate(ICanvasObject object)
            {
            return !containsArgument(object) && constructionPreview != object && currentStepPreview != object;
            }
        };


    protected PreviewStep(String name, String derivedName)
        {
        super(name, derivedName);
        }

    protected PreviewStep(String name, String derivedName, boolean controlSelection)
        {
        super(name, derivedName, controlSelection);
        }

    /**
     * On every state change the construction preview is rebuilt. A replaced preview is removed
     * unless it was taken as an argument. If buildPreview returns the same object, nothing is
     * added or removed.
     */
    @Override
    protected void enterState(Object oldState)
        {
        ICanvasObject oldPreview = constructionPreview;
        ICanvasObject newPreview = buildPreview(oldPreview);

        if (newPreview != oldPreview)
            {
            if (oldPreview != null && !containsArgument(oldPreview))
                {
                removeObject(oldPreview);
                }

            if (newPreview != null)
                {
                addObject(newPreview);
                }

            constructionPreview = newPreview;
            }
        }

    /**
     * Creates or renews the construction preview.
     * 
     * @param previous
     *        object previously acting as a preview object, or null
     * @return preview object, or null
     */

    protected abstract ICanvasObject buildPreview(ICanvasObject previous);

    public ICanvasObject getCurrentStepPreview()
        {
        return currentStepPreview;
        }

    public ICanvasObject getConstructionPreview()
        {
        return constructionPreview;
        }

    /**
     * Sets new value for the current step preview field, making sure to add it
     * to sheet if is not null & remove old object as well if previous value
     * wasn't null & not used in the arguments list
     * 
     * @param newStepPreview
     *        new preview value for current step, can be null
     */

    public void setCurrentStepPreview(ICanvasObject newStepPreview)
        {
        // A non-null preview is added. The previous object is removed whenever it is replaced,
        // unless it was taken as an argument.
        if (newStepPreview != null)
            {
            addObject(newStepPreview);
            }

        if (newStepPreview != this.currentStepPreview && this.currentStepPreview != null)
            {
            if (!containsArgument(this.currentStepPreview))
                {
                removeObject(this.currentStepPreview);
                }
            }

        this.currentStepPreview = newStepPreview;
        }

    @Override
    protected void reset()
        {
        // References are cleared before super.reset so that removing objects during reset does not
        // see stale previews.
        constructionPreview = null;
        currentStepPreview = null;

        super.reset();
        }

    @Override
    protected String getTransactionName()
        {
        // The transaction name is formatted with the construction preview, so a null preview
        // reaches the message as null.
        return ResourceHelper.formatMessage(undoDescription, constructionPreview);
        }

    public void sheetListChanged()
        {
        // no-op
        }

    /**
     * Only the references are dropped here; the objects stay on the old sheet.
     */
    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet)
        {
        // clean out references to objects that belong to another sheet
        // (if any)

        constructionPreview = null;
        currentStepPreview = null;
        }

    @Override
    public void attachQuietly(IApplicationGlobal global, IActionDispatcher dispatcher)
        {
        super.attachQuietly(global, dispatcher);

        IWorkbook workbook = getWorkbook();
        // The listener is removed first so that attaching again does not register it twice.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        }

    @Override
    protected void onTargetFrameChanged2(IFrame newTarget)
        {
        super.onTargetFrameChanged2(newTarget);

        // A preview is moved only if it has one and its owner is not already the new target.
        boolean movingConstructionPreview = constructionPreview != null && constructionPreview.getOwner() != newTarget;
        boolean movingStepPreview = currentStepPreview != null && currentStepPreview.getOwner() != newTarget;

        // construction preview is moved separately: removed first, added back
        // after the step preview was moved

        if (movingConstructionPreview)
            {
            removeObject(constructionPreview);
            }

        if (movingStepPreview)
            {
            moveObject(currentStepPreview, newTarget);
            }

        if (movingConstructionPreview)
            {
            addObject(constructionPreview, newTarget);
            }
        }


    /**
     * Provider that always returns whatever is the current step preview at call time.
     */
    public class StepPreview implements IPreviewProvider
        {
        public ICanvasObject getPreview()
            {
            return currentStepPreview;
            }
        }
    }
