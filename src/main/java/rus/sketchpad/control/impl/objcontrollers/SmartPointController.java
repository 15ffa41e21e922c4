/*
 * Creates a point, either on a curve the user clicks or directly at a position given as a Vector2D
 * hint. The single step rejects objects that are already points, and its acceptPoint calls
 * createPointOnCurve when the object is a parametric curve. enterState is empty, so nothing more
 * is built when the machine finishes. trySelection has three cases: with no default hint it uses
 * the inherited selection handling. With a Vector2D hint it creates, adds, pushes and commits a
 * free point at once, and any other hint makes it return false.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import filter.Filter;

public class SmartPointController extends AbstractFsmController {
    private final SmartPointTool smartPointStep = new SmartPointTool
            ("smart-point", "controllers.point.SmartPoint", "cursors.point", pointFilter) {
                {
                    setTreatReleaseAsPressed(false);
                }

                @Override
                public void acceptPoint(ICanvasObject object) {
                    // Objects that pass the filter but are not parametric curves are accepted here
                    // without creating anything.
                    if (object instanceof IParametricCurveObject) {
                        IParametricCurveObject curve = (IParametricCurveObject) object;
                        createPointOnCurve(curve);
                    }
                }
    };

    private static final Filter pointFilter = new Filter() {
        public boolean evaluate(ICanvasObject object) {
            return !(object instanceof IPointObject);
        }
    };

    public SmartPointController() {
        super("component-point", "undo.create.point", true);
        setSteps(smartPointStep);
        addFinalTransition(smartPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object event) {
    }

    @Override
    protected void beforeTuple(Object[] objects) {
        // Before each tuple, the target frame becomes the owner of the tuple's first object.
        final ICanvasObject object = (ICanvasObject)objects[0];
        setTargetFrame(object.getOwner());
    }

    @Override
    protected boolean trySelection(ActionControllerEvent event) {
        final Object targetFrame;
        final Object argsHint;
        argsHint = event.getDefaultHint();
        if (argsHint == null) {
            return super.trySelection(event);
        }
        else if (argsHint instanceof Vector2D) {
            // The hinted path builds the point without the interactive step and commits at once,
            // returning true.
            setInteractiveMode(false);
            final Vector2D point = (Vector2D) argsHint;
            final ISheet sheet = getActiveSheet();
            IPointObject pointObject = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(pointObject, point);
            // A "targetFrame" hint, cast to IFrameObject, selects the frame for the new point;
            // without it the sheet's root frame is used.
            if ((targetFrame = event.getHint("targetFrame")) != null) {
                addObject(pointObject, (IFrameObject) targetFrame);
            } else {
                addObject(pointObject, sheet.getRootFrame());
            }
            pushArgument(pointObject);
            // The undo name is formatted from the first tuple's first argument.
            getTransaction().commit(getTransactionName());
            return true;
        }
        // A non-null default hint that is not a Vector2D is rejected.
        return false;
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
    }
}
