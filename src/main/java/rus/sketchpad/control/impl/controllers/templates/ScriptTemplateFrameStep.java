/*
 * One-step controller that lets the user pick a plot frame and then builds, in that frame, a
 * function from the expression template and a locus that plots it. The frame step posts
 * COMPLETED_EVENT into the final state. enterState then creates the function under the root frame
 * and pushes it as an argument. It may shift the function's origin to the frame's top line, and it
 * adds a glued locus object clipped to the frame's logical range. getTuples supplies the frame
 * automatically when the sheet has none or exactly one.
 */
package rus.sketchpad.control.impl.controllers.templates;

import locus.LocusFactory;
import locus.LocusObject;
import locus.PlotGlue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import filter.ExactTypeFilter;
import frame.SketchFrameObject;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.objcontrollers.PlotController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

public class ScriptTemplateFrameStep extends AbstractFsmController
    {
    /**
     * The single step of this FSM; the constructor replaces its title and cursor ids with its own
     * arguments.
     */
    private final FilteredTool frameStep = new PlotController.FrameSelectStep("frame", "", "");
    private final String template;
    /**
     * Used by getTuples to check whether the current tuple already holds a frame.
     */
    private static final ExactTypeFilter componentFilter = new ExactTypeFilter(SketchFrameObject.class);


    public ScriptTemplateFrameStep(String name, String descriptionTemplate, String statusTemplate, String cursorName,
        String template)
        {
        super(name, descriptionTemplate);
        setIgnoreEmptySelection(false);
        frameStep.setTitleId(statusTemplate);
        frameStep.setCursorId(cursorName);
        setSteps(frameStep);
        // Completing the frame step finishes the machine, which is the condition enterState
        // checks.
        addFinalTransition(frameStep, AbstractStep.COMPLETED_EVENT);
        this.template = template;
        }

    @Override
    protected void enterState(Object state)
        {
        // enterState runs on every state entry; the construction is built only once the final
        // state is reached.
        if (isFinished())
            {
            SketchFrameObject frame = PlotController.ensureFrame(this, getArgument(0, 0));
            PlotController.enableAxes(this, frame);
            ISpace space = frame.getSpace();
            Rectangle2D frameRange = space.getFrame();


            ISheet sheet = getSheet();
            ViewCanvas viewCanvas = getViewCanvas();
            UnivariateScalarFunction fx = (UnivariateScalarFunction) SheetObjects.createScalarFunction(sheet,
                SheetObjects.SINGLE_VARIABLE);
            fx.setSource(ScriptSource.ofExpression(getTemplate()));

            IFrameObject parent = sheet.getRootFrame();
            addObject(fx, parent);
            pushArgument(fx);

            parent.getPositioner().position(viewCanvas, fx);

            Rectangle2D screenRect = space.toScreen(frameRange);
            double screenFrameTopLine = screenRect.getMinY();

            // Screen y grows downward, so this is true when the frame's top edge lies below the
            // function's top border. Example: a frame top at y 120 and a border top at y 80 move
            // the origin's screen y to 120, keeping its x.
            if (screenFrameTopLine > fx.getComponentBorder().getInnerRectangle().getMinY())
                // move function origin down to the top line of the frame
                {
                Point2D screenPoint = space.toScreen(fx.getOrigin());
                screenPoint.setLocation(screenPoint.getX(), screenFrameTopLine);
                fx.setOrigin(space.toLogical(screenPoint));
                }

            LocusFactory locusFactory = (LocusFactory) getApplication().getGlobalFactory().getFactory("component-locus");
            String uid = locusFactory.createNextObjectUid(getActiveSheet());
            ConstructionDefaults globalDefaults = getApplication().getConstructionDefaults();

            LocusObject locusObject = new LocusObject(locusFactory, uid, null, null);
            PlotGlue locusGlue = new PlotGlue(fx);
            locusObject.setGlue(locusGlue);

            // Defaults are applied before the bounds below, so setup cannot overwrite them.
            locusFactory.findTemplate(globalDefaults, locusObject).setup(locusObject);

            // The glue's x and y range equal the frame's logical rectangle, so the locus spans
            // exactly the area the frame shows.
            locusGlue.setMaxX(frameRange.getMaxX());
            locusGlue.setMinX(frameRange.getMinX());
            locusGlue.setMaxY(frameRange.getMaxY());
            locusGlue.setMinY(frameRange.getMinY());
            addObject(locusObject, frame);
            pushArgument(locusObject);
            }
        }


    @Override
    protected Collection getTuples(List tuple)
        {
        // Only when the tuple holds no frame: with no frames under the root one is created, with
        // exactly one it is reused, and with two or more the call falls through to the default
        // tuple handling.
        if (ModelHelpers.findObjects(tuple, componentFilter).isEmpty())
            {
            IFrameObject root = getSheet().getRootFrame();
            int frameCount = root.getFrames().size();
            if (frameCount == 0)
                {
                Object frame = PlotController.createPlotFrame(this, getSheet(), root);
                return Collections.singletonList(new Object[] {frame});
                }
            else if (frameCount == 1)
                {
                Object frame = root.getFrames().get(0);
                return Collections.singletonList(new Object[] {frame});
                }
            }

        return super.getTuples(tuple);
        }


    protected String getTemplate()
        {
        return template;
        }

    @Override
    protected String getTransactionName()
        {
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 2));
        }

    }
