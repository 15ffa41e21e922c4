/*
 * Measures a distance as a text expression, either the length of one segment or the distance
 * between two points. A segment found by the first step finishes the machine at once, while a
 * point moves on to the second-point step. On finish, enterState chooses the script by the type of
 * the first argument, may stick labels on the measured objects, and applies the distance suffix
 * and format from the workbook's expression template. It then adds the expression to the root
 * frame, pushes it and places it. trySelection and getTuples together handle a preselection of
 * segments and point pairs.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

import filter.SegmentFilter;

public class Dist2PointsController extends AbstractFsmController {
    private final SmartPointStep pointOrSegmentStep = new SmartPointStep
            ("segment-or-point",
                    "controllers.dist2points.firstPoint",
                    "cursors.dist2points.step1");

    /**
     * This is assigned in the constructor, where its anonymous subclass can reach notInArguments
     * and turn off treating a release as a press.
     */
    private final SmartPointTool secondPointStep;

    /**
     * This is set only in enterState, in either branch, so getTransactionName returns null before
     * the expression is built.
     */
    private String undoText;

    private static final SegmentFilter lineFilter = SegmentFilter.SEGMENT;

    public Dist2PointsController() {
        super("dist2points", "undo.create.dist2points", true);
        // With this curve filter the first step also accepts segments, which raise
        // CURVE_FOUND_EVENT.
        pointOrSegmentStep.setAdditionalCurveFilter(lineFilter);
        secondPointStep = new SmartPointTool
                ("second-point",
                        "controllers.dist2points.secondPoint",
                        "cursors.dist2points.step2",
                        notInArguments) {
                    {
                        setTreatReleaseAsPressed(false);
                    }
                };
        setSteps(pointOrSegmentStep, secondPointStep);
        addTransition(pointOrSegmentStep, SmartPointStep.DONE_EVENT, secondPointStep);
        // A segment measure needs only the first step's argument, so this event ends the machine
        // directly.
        addFinalTransition(pointOrSegmentStep, SmartPointStep.CURVE_FOUND_EVENT);
        addFinalTransition(secondPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object event) {
        if(isFinished()) {
            final ISheet sheet = getActiveSheet();
            final Transaction2 tx = getTransaction();
            final TextObject expression = SheetObjects.createExpression(sheet);
            final ExpressionGlue glue = (ExpressionGlue) expression.getGlue();
            final Object arg1 = getArgument(0, 0);
            // Label behaviour comes from the application's construction defaults, while units and
            // format further down come from the sheet's workbook defaults.
            final ConstructionDefaults settings = getApplication().getConstructionDefaults();

            // A first argument of type ILineObject means the segment branch; anything else is
            // treated as the first of two points.
            if (arg1 instanceof ILineObject) {
                final ILineObject line = (ILineObject) arg1;
                final String lineuid = line.getUid();
                // The positional pattern wraps one uid, so a segment with uid s gives "dist( s )".
                final String script = String.format("dist( %1$s )", lineuid);
                try {
                    glue.setScriptAndFormula(ScriptSource.ofExpression(script));
                } catch (CantTransformSource cantTransformSource) {
                    throw new RuntimeException("Code bug", cantTransformSource);
                }
                // create label
                if (settings.getLabelTemplate().isAutoLabelMeasured()) {
                    ModelHelpers.stickLabel(line, null, Visibility.VISIBLE, sheet, tx);
                }
                undoText = ResourceHelper.formatMessage(undoDescription, line);
            } else {
                final IPointObject point1 = (IPointObject)getArgument(0, 0);
                final IPointObject point2 = (IPointObject)getArgument(1, 0);
                final String uid1 = point1.getUid();
                final String uid2 = point2.getUid();
                // Two point uids p and q give "dist( p ; q )".
                final String script = String.format("dist( %1$s ; %2$s )", uid1, uid2);
                try {
                    glue.setScriptAndFormula(ScriptSource.ofExpression(script));
                } catch (CantTransformSource cantTransformSource) {
                    throw new RuntimeException("Code bug", cantTransformSource);
                }
                // create label
                if (settings.getLabelTemplate().isAutoLabelMeasured()) {
                    // Each point gets a label at its own current position.
                    ModelHelpers.stickLabel(point1, point1.getVector(), Visibility.VISIBLE, sheet, tx);
                    ModelHelpers.stickLabel(point2, point2.getVector(), Visibility.VISIBLE, sheet, tx);
                }
                // The undo message takes both points as arguments, while the segment branch passes
                // only the line.
                undoText = ResourceHelper.formatMessage(undoDescription, point1, point2);
            }
            final TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
            glue.setShowSuffix(true);
            glue.setSuffix(template.getDistanceUnits());
            glue.setResultFormatPattern(template.getDistanceFormat());
            addObject(expression, sheet.getRootFrame());
            pushArgument(expression);
            // position expression
            sheet.getRootFrame().getPositioner().place(getViewCanvas(), expression);
        }
    }

    // every selected object must be a segment or belong to a pair of points
    @Override
    protected boolean trySelection(ActionControllerEvent event) {
        // The iterator consumes a point together with the element after it. For example, (P, Q, S)
        // passes, while (P, S) and a lone P both return false. super.trySelection is reached only
        // when every element fits.
        final List selection = getSheet().getSelection().list();
        for(Iterator iterator = selection.iterator(); iterator.hasNext();) {
            final ICanvasObject selected = (ICanvasObject) iterator.next();
            if (lineFilter.evaluate(selected)) {
                continue;
            }
            if (selected instanceof IPointObject) {
                if (!iterator.hasNext()) {
                    return false;
                }
                if (iterator.next() instanceof IPointObject) {
                    continue;
                }
            }
            return false;
        }
        return super.trySelection(event);
    }

    @Override
    protected Collection getTuples(List selection) {
        // Any ILineObject becomes a one-element tuple, and each point is paired with the element
        // right after it. That next element is consumed even when it is not a point, in which case
        // no tuple is added; a trailing lone point adds nothing.
        final List tuples = new ArrayList();

        for(Iterator iterator = selection.iterator(); iterator.hasNext();) {
            final ICanvasObject object = (ICanvasObject) iterator.next();
            if(object instanceof ILineObject) {
                final ILineObject line = (ILineObject) object;
                tuples.add(new Object[]{line});
            } else if(object instanceof IPointObject) {
                final IPointObject point1 = (IPointObject) object;
                if(iterator.hasNext()) {
                    final ICanvasObject second = (ICanvasObject) iterator.next();
                    if(second instanceof IPointObject) {
                        final IPointObject point2 = (IPointObject) second;
                        tuples.add(new Object[]{point1, point2});
                    }
                }
            }
        }
        return tuples;
    }

    @Override
    protected String getTransactionName() {
        return undoText;
    }
}
