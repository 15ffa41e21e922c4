/*
 * Creates a locus from a driver point bound to a curve and a pen point that depends on it. The
 * user picks the driver, then the pen. When both are chosen, enterState decides whether safe
 * evaluation is used and builds a LocusGlue whose parameter range comes from the driver's curve.
 * It then applies template defaults and adds the locus as the result. Any failure while analysing
 * the objects between driver and pen resets the controller and shows an error instead.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.ExactTypeFilter;
import filter.Filter;
import glue.CurveGlue;
import locus.CurveDriver;
import locus.LocusFactory;
import locus.LocusGlue;
import locus.LocusObject;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IPropertyExpression;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ErrorReporter;

public class LocusController extends AbstractFsmController {

    private static final Log log = LogFactory.getLog(LocusController.class);

    /**
     * Accepts only objects that pass the exact-type filter for IPointObject and whose glue is a
     * CurveGlue; the range setup in enterState casts the driver's glue to CurveGlue.
     */
    private final FilteredTool selectDriverStep = new FilteredTool("select-driver",
            "controllers.locus.select-driver", "cursors.locus-driver",
            new ExactTypeFilter(IPointObject.class) {
                @Override
                public boolean evaluate(ICanvasObject object) {
                    return super.evaluate(object) && object.getGlue() instanceof CurveGlue;
                }
            });

    /**
     * Only objects depending on the driver qualify; argument (0, 0) is read when the filter runs,
     * after the driver step has completed.
     */
    private final SmartPointTool selectPenStep = new SmartPointTool("select-pen",
            "controllers.locus.select-pen", "cursors.locus-pen", new Filter() {
        public boolean evaluate(ICanvasObject object) {
            return ModelHelpers.doesDependsOn(object, (IPointObject) getArgument(0,0));
        }
    });

    public LocusController() {
        super("locus");
        setSteps(selectDriverStep, selectPenStep);
        selectPenStep.setApplyFilterToCreated(true);
        addTransition(selectDriverStep, AbstractStep.COMPLETED_EVENT, selectPenStep);
        addFinalTransition(selectPenStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object state) {
        if (isFinished()) {
            IPointObject driver = (IPointObject) getArgument(0, 0);
            IPointObject pen = (IPointObject) getArgument(1, 0);
            // The pen filter ensures this; the strict check below tells a pen derived through
            // other objects from the remaining cases.
            assert ModelHelpers.doesDependsOn(pen, driver);
            boolean useSafeEval = false;
            if (pen.doesStrictlyDependOn(driver)) {
                try {
                    // CurveDriver yields the objects between driver and pen; any Throwable from
                    // building or scanning it is caught below.
                    CurveDriver curveDriver = new CurveDriver(driver, pen);
                    Iterable included = curveDriver.getIncludedObjects();
                    // Look for expressions other than style ones among the objects between driver and pen.
                    boolean foundNonStyleEntry = false;
                    // The labelled break leaves both loops at the first expression whose property
                    // name lacks the "style." prefix, so style-only expressions don't trigger the
                    // question.
                    checkObjectsLoop:
                    for (Iterator it = included.iterator(); it.hasNext();) {
                        ICanvasObject entity = (ICanvasObject) it.next();
                        List expressions = entity.getExpressions().getExpressions();
                        if (expressions.isEmpty()) {
                            continue;
                        }
                        for (Iterator exprIt = expressions.iterator(); exprIt.hasNext();) {
                            IPropertyExpression propertyExpression = (IPropertyExpression) exprIt.next();
                            if (!propertyExpression.getPropertyName().startsWith("style.")) {
                                foundNonStyleEntry = true;
                                break checkObjectsLoop;
                            }
                        }
                    }
                    if (foundNonStyleEntry) {
                        // The user is asked only when such an expression exists; answer index 0
                        // turns safe evaluation on, and any other answer leaves it off.
                        useSafeEval = ErrorReporter.showConfirmDialog(ResourceHelper.getString("controllers.locus.use-safe-eval")) == 0;
                    }
                } catch (Throwable tr) {
                    // On failure the controller is reset and no locus is created.
                    log.error(tr.getMessage(), tr);
                    reset();
                    ErrorReporter.showError(ResourceHelper.getString("error.locus.not-implemented"));
                    return;
                }
            } else {
                // A pen that depends on the driver but not strictly always gets safe evaluation,
                // without asking.
                useSafeEval = true;
            }
            LocusFactory factory = (LocusFactory) getApplication().getGlobalFactory().getFactory("component-locus");
            String uid = factory.createNextObjectUid(getActiveSheet());
            ConstructionDefaults defaults = getApplication().getConstructionDefaults();

            LocusObject locus = new LocusObject(factory, uid, null, null);
            LocusGlue glue = new LocusGlue(driver, pen);
            CurveGlue cglue = (CurveGlue) driver.getGlue();
            IParametricCurveObject curveObject = cglue.getCurve();
            // Finite curve bounds become the parameter range, and an infinite bound is replaced by
            // the driver's current parameter minus or plus 1. For example, an unbounded curve with
            // the driver at t = 3.5 gives [2.5, 4.5], and lower bound 0 with no upper bound gives
            // [0, 4.5].
            if (!Double.isInfinite(curveObject.getRangeLower())) {
                glue.setMinT(curveObject.getRangeLower());
            } else {
                glue.setMinT(cglue.getParameter() - 1d);
            }
            if (!Double.isInfinite(curveObject.getRangeUpper())) {
                glue.setMaxT(curveObject.getRangeUpper());
            } else {
                glue.setMaxT(cglue.getParameter() + 1d);
            }
            locus.setGlue(glue);
            // Template defaults are applied once the glue is set. The safe-eval flag is written
            // after them, so the choice made above is applied last; safe evaluation also turns the
            // adaptive grid off.
            factory.findTemplate(defaults, locus).setup(locus);
            glue.setSafeEval(useSafeEval);
            if (useSafeEval) {
                glue.setAdaptiveGrid(false);
            }
            addObject(locus, getTargetFrame());
            pushArgument(locus);
        }
    }

    @Override
    protected String getTransactionName() {
        // The undo text names the last entry of argument level 1.
        List args = getArguments(1);
        return ResourceHelper.formatMessage(undoDescription, args.get(args.size() - 1));
    }
}
