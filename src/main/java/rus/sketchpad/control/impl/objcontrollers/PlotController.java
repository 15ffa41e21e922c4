/*
 * Builds plots of functions inside a sketch frame. The user picks a one-variable function or a
 * two-variable scalar function, then chooses a frame or drags out a rectangle for a new one.
 * enterState presets the frame when the root holds no frame or exactly one. On finish, enterState
 * dispatches by function type to create a locus object whose glue plots the function over the
 * frame's logical bounds. The static helpers take the calling controller as self; they create
 * frames, convert dragged rectangles to logical bounds, and turn on axes, grid and ticks.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import filter.AnyFilter;
import filter.ExactTypeFilter;
import frame.EmptyGlue;
import frame.FrameComponent;
import frame.SketchFrameObject;
import app.numeric.CurveSegmentJoiner;
import app.numeric.ExpressionChecker;
import expr.Group;
import locus.ImplicitPlotGlue;
import locus.LocusFactory;
import locus.LocusObject;
import locus.PlotGlue;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.decorative.components.functions.TwoVariableScalarFunction;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.styles.FrameStyle;

public class PlotController extends AbstractFsmController {
    /**
     * Accepts an object whose exact type matches either filter; the finish dispatch in enterState
     * depends on which kind was picked.
     */
    private final FilteredTool functionStep = new FilteredTool("function", "controllers.plot.select-function",
            "cursors.plot-function", new AnyFilter(
            new ExactTypeFilter(TwoVariableScalarFunction.class),
            new ExactTypeFilter(IFunction1DObject.class)));

    /**
     * When plotFrame is preset, start pushes that frame and completes at once, so the user is not
     * asked to pick one; enterState sets plotFrame only when the current state is this step.
     */
    private final FilteredTool frameStep = new FrameSelectStep("frame", "controllers.plot.select-frame", "cursors.plot-frame") {
        @Override
        public void start() {
            super.start();
            if (plotFrame != null) {
                pushArgument(plotFrame);
                postEvent(COMPLETED_EVENT);
            }
        }
    };

    /**
     * Kept for the controller's lifetime; plotImplicitFunction parses formulas through its
     * parseCached.
     */
    private final ExpressionParser analyzer = new ExpressionParser();

    public PlotController() {
        super("component-plot", "undo.create.plot", true);

        setSteps(functionStep, frameStep);

        // Function first, then frame; completing the frame step finishes the controller. The
        // arguments then hold the function at (0,0) and the frame or dragged rectangle at (1,0).
        addTransition(functionStep, AbstractStep.COMPLETED_EVENT, frameStep);
        addFinalTransition(frameStep, AbstractStep.COMPLETED_EVENT);
    }

    /**
     * Frame to use without asking; cleared on every state entry and set only while entering the
     * frame step.
     */
    private transient SketchFrameObject plotFrame = null;

    @Override
    protected void enterState(Object state) {
        plotFrame = null;
        // With no frames under the root, a new plot frame is created right away; with exactly one,
        // it is reused; with two or more, plotFrame stays null and the user must pick a frame or
        // drag one.
        if (getCurrentState() == frameStep) {
            ISheet sheet = getSheet();
            IFrameObject root = sheet.getRootFrame();
            List frames = root.getFrames();
            if (frames.isEmpty())
                plotFrame = createPlotFrame(this, sheet, root);
            else if (frames.size() == 1)
                plotFrame = (SketchFrameObject) frames.get(0);
        }
        if (isFinished()) {
            ICanvasObject glue = (ICanvasObject) getArgument(0, 0);
            if (glue instanceof IFunction1DObject)
                plotFunction();
            else if (glue instanceof TwoVariableScalarFunction)
                plotImplicitFunction();
            else {
                // Only the two accepted function kinds can be plotted; anything else is reported
                // and the construction cancelled.
                ErrorReporter.showError(ResourceHelper.getString("controllers.plot.unsupported-type-of-function"));
                cancel();
            }
        }
    }

    public static SketchFrameObject createPlotFrame(AbstractFsmController self, ISheet sheet, IFrameObject parent) {
        IApplicationGlobal application = self.getApplication();
        FrameComponent factory = (FrameComponent) application.getGlobalFactory().getFactory("component-frame");
        String uid = factory.createNextObjectUid(sheet);
        FrameComponent.FrameTemplate frameTemplate = application.getConstructionDefaults().getFrameTemplate();
        ISpace space = parent.getSpace();
        Rectangle2D fullFrame = space.toScreen(space.getFrame());
        // Works in screen coordinates: after inflating by -15, the width shrinks by a further 220
        // (200 + 20) while x, y and height stay, so a width of 970 becomes 750. The result is
        // converted back to logical coordinates for the frame.
        GeometryHelper.inflate(fullFrame, -15.0);
        fullFrame.setFrame(fullFrame.getX(), fullFrame.getY(),
                fullFrame.getWidth() - 200.0 - 20.0, fullFrame.getHeight());
        SketchFrameObject frame = new SketchFrameObject(factory, uid, "", space.toLogical(fullFrame),
                space, sheet.getScriptingContext(), null, null);
        frame.setGlue(new EmptyGlue());
        // The frame is added under parent before the template is applied, and afterwards its
        // background is made non-opaque.
        self.addObject(frame, parent);
        frameTemplate.setup(frame);

        FrameStyle style = (FrameStyle) frame.getStyle();
        style.setOpaqueBackground(false);
        return frame;
    }

    private void plotFunction() {
        IFunction1DObject f = (IFunction1DObject) getArgument(0, 0);
        SketchFrameObject frameObject = getOrCreateFrame();
        // Unlike the implicit case, axes, main grid and ticks are switched on for the frame.
        enableAxes(this, frameObject);
        LocusFactory factory = (LocusFactory) getApplication().getGlobalFactory().getFactory("component-locus");
        String uid = factory.createNextObjectUid(getActiveSheet());
        ConstructionDefaults defaults = getApplication().getConstructionDefaults();
        LocusObject locus = new LocusObject(factory, uid, null, null);
        PlotGlue glue = new PlotGlue(f);
        locus.setGlue(glue);
        // The template is looked up for the locus after its glue is set; the plot's x and y limits
        // are then taken from the frame's logical space frame.
        factory.findTemplate(defaults, locus).setup(locus);
        final Rectangle2D logicalFrame = frameObject.getSpace().getFrame();
        glue.setMaxX(logicalFrame.getMaxX());
        glue.setMinX(logicalFrame.getMinX());
        glue.setMaxY(logicalFrame.getMaxY());
        glue.setMinY(logicalFrame.getMinY());
        addObject(locus, frameObject);
        pushArgument(locus);
        // Stored for getTransactionName, which returns it as the undo entry name.
        description = ResourceHelper.formatMessage(undoDescription, locus);
    }

    private void plotImplicitFunction() {
        TwoVariableScalarFunction f = (TwoVariableScalarFunction) getArgument(0, 0);
        Group group;
        try {
            // A formula that fails to parse, or that parses but uses unsupported functions,
            // cancels the construction with a message before anything is created.
            group = analyzer.parseCached(f.getFormula());
        } catch (Exception e) {
            ErrorReporter.showError(ResourceHelper.getString("controllers.plot.unsupported-type-of-function"));
            cancel();
            return;
        }
        if (!ExpressionChecker.isSupported(group)) {
            ErrorReporter.showMessage(getApplication().getViewManager().getViewCanvas().getComponent(),
                    ResourceHelper.getString("controllers.implicit-plot.unsupported-functions-used"));
            cancel();
            return;
        }

        ScriptingContext scriptCtx = f.getScriptingContext();
        // Trial trace over the plot ranges; if it yields no curves, the plot is cancelled. This
        // runs before getOrCreateFrame, so a cancelled implicit plot leaves no new frame behind.
        CurveSegmentJoiner joiner = new CurveSegmentJoiner(group, scriptCtx.getRuntime(),
                f.getVariableNames(), getPlotRanges(), 2, 0.0001, 0.001, 0.05);
        if (joiner.traceCurves(0.1).isEmpty()) {
            ErrorReporter.showError(ResourceHelper.getString("controllers.implicit-plot.no-leaves-found"));
            cancel();
            return;
        }

        Rectangle2D frame;
        SketchFrameObject frameObject = getOrCreateFrame();
        LocusFactory factory = (LocusFactory) getApplication().getGlobalFactory().getFactory("component-locus");
        ConstructionDefaults defaults = getApplication().getConstructionDefaults();
        frame = frameObject.getSpace().getFrame();
        String uid = factory.createNextObjectUid(getActiveSheet());
        LocusObject locus = new LocusObject(factory, uid, null, null);
        ImplicitPlotGlue glue = new ImplicitPlotGlue(f);
        locus.setGlue(glue);
        factory.findTemplate(defaults, locus).setup(locus);
        // The limits come from the frame's logical space frame, as in plotFunction.
        glue.setMinX(frame.getMinX());
        glue.setMinY(frame.getMinY());
        glue.setMaxX(frame.getMaxX());
        glue.setMaxY(frame.getMaxY());
        addObject(locus, frameObject);
        pushArgument(locus);
        description = ResourceHelper.formatMessage(undoDescription, locus);
    }

    private Range[] getPlotRanges() {
        Rectangle2D targetFrame;
        // Slot (1,0) holds either the chosen frame or the screen rectangle dragged in
        // FrameSelectStep.
        Object frameArg = getArgument(1, 0);
        if (frameArg instanceof IFrameObject)
            targetFrame = ((SketchFrameObject)frameArg).getSpace().getFrame();
        else {
            // A dragged rectangle is converted to logical size, then recentred on the origin with
            // the same width and height: a logical 8 x 6 becomes (-4, -3, 8, 6), giving ranges
            // [-4, 4] and [-3, 3].
            targetFrame = computeLogicalBounds((Rectangle2D)getArgument(1, 0), getTargetFrame(), getApplication());
            targetFrame = new Rectangle2D.Double(
                    -targetFrame.getWidth() / 2, -targetFrame.getHeight() / 2, targetFrame.getWidth(), targetFrame.getHeight());
        }
        return new Range[] {
                new Range(targetFrame.getMinX(), targetFrame.getMaxX()),
                new Range(targetFrame.getMinY(), targetFrame.getMaxY())
        };
    }

    private SketchFrameObject getOrCreateFrame() {
        return ensureFrame(this, getArgument(1, 0));
    }

    /**
     * Returns arg when it already is a frame. Otherwise arg must be a Rectangle2D in screen
     * coordinates, and a new frame with those bounds is created in the target frame's space and
     * added through self.addObject without an explicit parent.
     */
    public static SketchFrameObject ensureFrame(AbstractFsmController self, Object arg) {
        if (arg instanceof IFrameObject)
            return (SketchFrameObject) arg;
        ISheet sheet = self.getSheet();
        IApplicationGlobal application = self.getApplication();
        IFrame parentFrame = self.getTargetFrame();
        ISpace space = parentFrame.getSpace();
        FrameComponent factory = (FrameComponent) application.getGlobalFactory().getFactory("component-frame");
        String uid = factory.createNextObjectUid(sheet);
        FrameComponent.FrameTemplate frameTemplate = application.getConstructionDefaults().getFrameTemplate();
        Rectangle2D frame = computeLogicalBounds((Rectangle2D) arg, parentFrame, application);
        SketchFrameObject frameObject = new SketchFrameObject(factory, uid, "", frame,
                space, sheet.getScriptingContext(), null, null);
        frameObject.setGlue(new EmptyGlue());
        self.addObject(frameObject);
        frameTemplate.setup(frameObject);
        return frameObject;
    }

    /**
     * A drag larger than 30 in both width and height is converted as is. A smaller one keeps only
     * its corner and takes the template's default size, so a 10 x 40 drag becomes a default-sized
     * frame at the drag's x and y.
     */
    private static Rectangle2D computeLogicalBounds(Rectangle2D arg, IFrame parentFrame, IApplicationGlobal application) {
        ISpace space = parentFrame.getSpace();
        FrameComponent.FrameTemplate frameTemplate = application.getConstructionDefaults().getFrameTemplate();
        Rectangle2D frame;
        if (arg.getWidth() > 30 && arg.getHeight() > 30)
            frame = space.toLogical(arg);
        else {
            // The default size is cloned because setFrame changes the rectangle it is called on.
            Rectangle2D proto = (Rectangle2D) frameTemplate.getDefaultSize().clone();
            proto.setFrame(arg.getX(), arg.getY(), proto.getWidth(), proto.getHeight());
            frame = space.toLogical(proto);
        }
        return frame;
    }

    /**
     * Undo entry name; stays null unless plotFunction or plotImplicitFunction completed.
     */
    private String description;

    @Override
    protected String getTransactionName() {
        return description;
    }

    /**
     * Each flag is set through the controller's transaction, and only when it is currently off, so
     * options that are already enabled produce no property change.
     */
    public static void enableAxes(AbstractFsmController self, SketchFrameObject frameObject) {
        FrameStyle style = (FrameStyle) frameObject.getStyle();
        if (!style.isDrawAxis())
            ModelHelpers.setProperty(self.getTransaction(), frameObject, "style.drawAxis", true);
        if (!style.isDrawMainGrid())
            ModelHelpers.setProperty(self.getTransaction(), frameObject, "style.drawMainGrid", true);
        if (!style.isDrawAxisTicks())
            ModelHelpers.setProperty(self.getTransaction(), frameObject, "style.drawAxisTicks", true);
    }

    @Override
    protected Collection getTuples(List candidateArguments) {
        // Специфика этого контроллера в том, что обычно он работает при пустой картинке.
        List frames = getSheet().getRootFrame().getFrames();
        // Two or more frames leave the usual tuple search to the parent.
        if (!frames.isEmpty() && frames.size() != 1)
            return super.getTuples(candidateArguments);
        else {
            // With zero or one frame, the frame can be supplied automatically, so when every
            // candidate is a function component, each becomes a one-element tuple. A single other
            // candidate sends the whole list to the parent instead.
            List result = new ArrayList();
            for (Object o : candidateArguments) {
                ICanvasObject obj = (ICanvasObject) o;
                if (obj instanceof AbstractFunctionComponent)
                    result.add(new Object[]{obj});
                else
                    return super.getTuples(candidateArguments);
            }
            return result;
        }
    }

    /**
     * Frame-picking step that also lets the user drag a rectangle; that rectangle is pushed in
     * screen coordinates as the argument instead of a frame.
     */
    public static class FrameSelectStep extends FilteredTool {
        /**
         * Drag origin; non-null only while a rubber-band drag is in progress.
         */
        private Point startPoint = null;

        public FrameSelectStep(String id, String title, String cursor) {
            super(id, title, cursor, IFrameObject.class);
            setMayChooseFrame(true);
        }

        @Override
        public void start() {
            super.start();
            startPoint = null;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (MouseEventUtils.isDragButton(e))
                pressed = true;
            // Rubber-band dragging needs the drag button, a target frame and editor mode;
            // otherwise the press goes to ordinary frame picking.
            if (MouseEventUtils.isDragButton(e) && getTargetFrame() != null && getApplication().getModeSettings().isEditorMode())
                startPoint = e.getPoint();
            else {
                startPoint = null;
                super.mousePressed(e);
            }

        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Point point = e.getPoint();
            // During a rubber-band drag, the canvas shows the normalized rectangle instead of
            // passing the drag on.
            if (startPoint != null)
                getViewCanvas().setSelectionRect(selectionRect(point));
            else
                super.mouseDragged(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (MouseEventUtils.isDragButton(e) && pressed) {
                Point endPoint = e.getPoint();
                // A release more than 5 pixels from the start point completes the step with the
                // rectangle; a shorter drag or no drag is handed to the inherited mousePressed.
                if (startPoint != null && endPoint.distance(startPoint) > 5) {
                    pushArgument(selectionRect(endPoint));
                    postEvent(COMPLETED_EVENT);
                } else
                    super.mousePressed(e);
                // pressed is cleared on every drag-button release that followed a press.
                pressed = false;
            }
        }

        @Override
        public void end() {
            super.end();
            // The rubber band is removed and the drag origin cleared whenever the step ends.
            getViewCanvas().clearSelectionRect();
            startPoint = null;
        }

        /**
         * Normalizes the corners so width and height are non-negative: start (50, 80) and end (20,
         * 100) give (20, 80, 30, 20).
         */
        private Rectangle selectionRect(Point endPoint) {
            int x = Math.min(startPoint.x, endPoint.x);
            int y = Math.min(startPoint.y, endPoint.y);
            int width = Math.abs(startPoint.x - endPoint.x);
            int height = Math.abs(startPoint.y - endPoint.y);
            return new Rectangle(x, y, width, height);
        }
    }
}
