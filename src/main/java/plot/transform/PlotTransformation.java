/*
 * Drives two-step plot transformations: the user picks a plot locus or one-variable function, then
 * a value object or an empty spot, and enterState builds a new single-variable function whose
 * script, supplied by the subclass through buildScript, refers to both picks. A click on empty
 * space is passed on as a null object with a logical point, which enterState turns into a new
 * parameter set to 1.0. The new function goes into the source function's frame, and a picked plot
 * locus also gets a twin made by createLocus. trySelection lets an existing selection fill the
 * steps without clicks.
 */
package plot.transform;

import locus.PlotGlue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import filter.Filter;
import filter.ValueFilter;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.styles.ComponentStyle;
import locus.LocusFactory;
import locus.LocusObject;

public abstract class PlotTransformation extends AbstractFsmController {

    /**
     * Same acceptance rule as in FunctionPlotBase: a locus with PlotGlue, or any one-variable
     * function.
     */
    protected final FilteredTool choosePlotStep = new FilteredTool(
            "choose-plot", "controllers.plot-transformations.choosePlot",
            "cursors.plot-transformations.step1", new Filter() {
        public boolean evaluate(ICanvasObject value) {
            return (value instanceof LocusObject && value.getGlue() instanceof PlotGlue) || (value instanceof IFunction1DObject);
        }
    });

    protected final FilteredTool chooseParameterStep = new FilteredTool(
            "choose-parameter", "controllers.plot-transformations.chooseParameter",
            "cursors.plot-transformations.step2", ValueFilter.INSTANCE) {
        // The shortcut runs only for an empty hit list with a known screen location; otherwise the
        // normal filtered dispatch decides. The point is converted to the target frame's logical
        // space before it is submitted.
        @Override
        protected void dispatchObjects(List list, MouseEvent event, Point locationOnScreen) {
            // a click on empty space creates a new parameter at that point
            if (list.isEmpty() && locationOnScreen != null) {
                IFrame frame = getTargetFrame();
                submitInFrameAt(null, frame, frame.getSpace().toLogical(locationOnScreen));
            } else {
                super.dispatchObjects(list, event, locationOnScreen);
            }
        }
    };

    //
    // constructors
    //


    protected PlotTransformation(String name, String undoDescription) {
        super(name, undoDescription);

        setCommandModeMixed(true);
        // Steps run in this order, so in enterState argument index 0 holds the plot pick and index
        // 1 the parameter pick.
        setSteps(choosePlotStep, chooseParameterStep);

        addTransition(choosePlotStep, AbstractStep.COMPLETED_EVENT, chooseParameterStep);
        addFinalTransition(chooseParameterStep, AbstractStep.COMPLETED_EVENT);
    }

    //
    // AbstractFsmController implementation
    //


    @Override
    protected void enterState(Object condition) {
        if (isFinished()) {

            ICanvasObject value = (ICanvasObject)getArgument(1, 0);
            // A null value means the empty-space shortcut was used, so the second entry of that
            // step is the clicked point; a parameter is created there with value 1.0, e.g. a scale
            // factor of one or a shift by one, and used as the value.
            if (value == null) {
                Vector2D point = (Vector2D)getArgument(1, 1);
                ParameterObject p = SheetObjects.createParameter(getSheet(), point, null, null);
                addObject(p, getTargetFrame());
                pushArgument(p);
                p.setValue(1.0);
                value = p;
            }

            Object o = getArgument(0, 0);
            IFunction1DObject f;
            
            boolean useLocus = o instanceof LocusObject;
            if (useLocus) {
                f = ((PlotGlue)((LocusObject)o).getGlue()).getFunction();
            } else {
                f = (IFunction1DObject)o;
            }

            ScriptSource script = buildScript(f, value);

            ISheet sheet = getActiveSheet();
            UnivariateScalarFunction function = (UnivariateScalarFunction)SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
            function.setVariableName(f.getVariableName());
            function.setSource(script);

            ComponentStyle newStyle = (ComponentStyle)f.getStyle().clone();
            function.setStyle(newStyle);

            IFrame frame = f.getOwner();
            addObject(function, frame);
            pushArgument(function);
            frame.getPositioner().position(getViewCanvas(), function);

            if (useLocus) {
                LocusObject locus = (LocusObject)o;
                PlotGlue plotGlue = (PlotGlue)locus.getGlue();
                LocusObject copy = createLocus(getApplication(), sheet, function, plotGlue);
                addObject(copy, (IFrameObject)locus.getOwner());
                pushArgument(copy);
            }

        }
    }

    /**
     * Builds a plot locus for the given function that mirrors an existing one: a fresh uid from
     * the component-locus factory, a new PlotGlue around the function, template setup from the
     * construction defaults, then the tuning settings of originalGlue. The copying runs after
     * setup, so these values are the ones left on the new glue. The locus is returned unattached,
     * and callers add it to a frame.
     */
    public static LocusObject createLocus(IApplicationGlobal global, ISheet sheet, IFunction1DObject function, PlotGlue originalGlue) {
        LocusFactory factory = (LocusFactory)global.getGlobalFactory().getFactory("component-locus");
        String uid = factory.createNextObjectUid(sheet);
        ConstructionDefaults cd = global.getConstructionDefaults();
        LocusObject l = new LocusObject(factory, uid, null, null);
        PlotGlue glue = new PlotGlue(function);
        l.setGlue(glue);
        factory.findTemplate(cd, l).setup(l);
        glue.setAutotune(originalGlue.isAutotune());
        glue.setAutoAdjustFrame(originalGlue.isAutoAdjustFrame());
        glue.setResolution(originalGlue.getResolution());
        glue.setSmoothness(originalGlue.getSmoothness());
        glue.setMaxDeviation(originalGlue.getMaxDeviation());
        glue.setScreenResolution(originalGlue.getScreenResolution());
        glue.setStartPoints(originalGlue.getStartPoints());
        return l;
    }

    protected abstract ScriptSource buildScript(IFunction1DObject function, ICanvasObject value);

    @Override
    protected boolean trySelection(ActionControllerEvent evt) {
        List sel = getActiveSheet().getSelection().list();
        boolean result = false;
        if (!sel.isEmpty()) {
            try {
                setInteractiveMode(false);
                result = true;
                for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
                    if (!feedObject((ICanvasObject) iterator.next())) {
                        return false;
                    }
                }
                setInteractiveMode(true);
            } catch (Throwable throwable) {
                reset();
                throw new RuntimeException(throwable);
            }
        }
        return result;
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatMessage(undoDescription, getArgument(0, 0));
    }
}
