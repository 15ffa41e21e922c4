/*
 * Places points at the extremum positions of locus curves. It either creates a point for every
 * extremum of each preselected locus at once, or interactively creates one for the extremum
 * nearest the cursor. The interactive flow has a catch-all first step followed by a pick step over
 * locus objects. buildPreview routes to createExtremumPoint, which makes a hidden cursor-point
 * preview when the pick step becomes current and glues it to the nearest extremum once the pick
 * completes. The pick step's hover handler moves the same preview while the mouse is over a single
 * locus, and attachExtremumPoint is the helper both paths use to glue it.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import glue.NearestPointStrategy;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import filter.ExactTypeFilter;
import filter.Filter;
import glue.ExtremumPointGlue;
import locus.LocusObject;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.AnyMouseStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;

public class ExtremumController extends PreviewStep
{
    public ExtremumController() {
        super("extremum", "undo.create.extremum");
        // The first step only consumes a mouse action and then leads to the locus pick, whose
        // completion finishes the construction.
        setSteps(fictiveStep, pointOnCurveStep);
        addTransition(fictiveStep, AbstractStep.COMPLETED_EVENT, pointOnCurveStep);
        addFinalTransition(pointOnCurveStep, AbstractStep.COMPLETED_EVENT);
        setArity(1);
    }

    /**
     * Reuses an existing extremum glue so that repeated hover calls update it in place, changing
     * the locus only when it differs and re-targeting the nearest-point location. A new glue
     * starts at the nearest index idx, then gets a nearest-point strategy and index 0.
     */
    private void attachExtremumPoint(LocusObject locus, IPointObject point, Vector2D location) {
        //create extremum point
        int idx = ExtremumPointGlue.nearestExtremumIndex(locus, location);
        // No extremum near the location gives index -1, so the point is hidden instead of glued.
        if (idx == -1)
            point.setVisibility(Visibility.SUPERHIDDEN);
        else {
            if (point.getGlue() instanceof ExtremumPointGlue) {
                ExtremumPointGlue eGlue = (ExtremumPointGlue) point.getGlue();
                if (eGlue.getLocus() != locus)
                    eGlue.setLocus(locus);
                if (eGlue.getChoiceStrategy() instanceof NearestPointStrategy) {
                    ((NearestPointStrategy) eGlue.getChoiceStrategy()).setLocation(location);
                    // The index is reset to 0 only when the existing nearest-point strategy is
                    // re-targeted; replacing the strategy leaves the index as it was.
                    eGlue.setIndex(0);
                } else
                    eGlue.setChoiceStrategy(new NearestPointStrategy(location));
            } else {
                ExtremumPointGlue eGlue = new ExtremumPointGlue(locus, idx);
                eGlue.setChoiceStrategy(new NearestPointStrategy(location));
                eGlue.setIndex(0);
                point.setGlue(eGlue);
            }
            point.setVisibility(Visibility.VISIBLE);
        }
    }


    protected IPointObject createExtremumPoint(IPointObject current) {
        ISheet sheet = getSheet();
        // Entering the pick step, a hidden point at the origin becomes both the step preview and
        // the returned construction preview, ready to be moved by hovering.
        if (getCurrentState() == pointOnCurveStep) {
            IPointObject cursorPoint = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(cursorPoint, Vector2D.ZERO);
            cursorPoint.setVisibility(Visibility.SUPERHIDDEN);
            setCurrentStepPreview(cursorPoint);
            return cursorPoint;
        } else if (isFinished()) {
            LocusObject locus = (LocusObject) getArgument(1, 0);
            Vector2D pos = (Vector2D) getArgument(1, 1);
            if (currentStepPreview == null) {
                IPointObject pointPreview = SheetObjects.createEmptyPoint(sheet);
                SheetObjects.glueToFreePosition(pointPreview, Vector2D.ZERO);
                setCurrentStepPreview(pointPreview);
            }
            attachExtremumPoint(locus, ((IPointObject) currentStepPreview), pos);
        }
        // The caller's object is returned unchanged; only the preview point is reglued.
        return current;
    }

    @Override
    protected boolean trySelection(ActionControllerEvent event) {
        // Batch path: every selected object must be a locus, and each gets one point per extremum
        // with glue index i. For example, a locus with three extrema gets points glued at indices
        // 0, 1 and 2, each added to the locus owner.
        List selected = getActiveSheet().getSelection().list();
        if (selected.isEmpty())
            return false;
        setInteractiveMode(false);
        List points = new ArrayList();
        for (Iterator iterator = selected.iterator(); iterator.hasNext();) {
            ICanvasObject o = (ICanvasObject) iterator.next();
            if (o instanceof LocusObject) {
                LocusObject locus = (LocusObject) o;
                Vector2D[] extremum = ExtremumPointGlue.extremum(locus.getCurve());
                for (int i = 0; i < extremum.length; i++) {
                    IPointObject point = SheetObjects.createEmptyPoint(getActiveSheet());
                    point.setGlue(new ExtremumPointGlue(locus, i));
                    points.add(point);
                    addObject(point, locus.getOwner());
                }
            } else {
                // Any non-locus in the selection resets the controller and reports the selection
                // as not handled, even if points were already added for earlier loci.
                reset();
                return false;
            }
        }
        // Loci without extrema give no points, which also counts as not handled.
        if (points.isEmpty())
            return false;
        // A single point names the undo entry after that point; several points use the group
        // pattern filled with their count.
        if (points.size() == 1) {
            getTransaction().setDescription(ResourceHelper.formatMessage(undoDescription, points.get(0)));
        } else {
            getTransaction().setDescription(ResourceHelper.formatMessage(undoGroupDescription, points.size()));
        }
        return true;
    }

    private final static ExactTypeFilter extremumCurveFilter = new ExactTypeFilter(LocusObject.class);

    private final AnyMouseStep fictiveStep = new AnyMouseStep("fictive-step",
            "controllers.extremum.point", "cursors.extremum.step1");

    private final FilteredTool pointOnCurveStep = new FilteredTool("point-on-curve",
            "controllers.extremum.point", "cursors.extremum.step1",
            extremumCurveFilter) {
        {
            setTreatReleaseAsPressed(false);
        }

        @Override
        protected Filter getActualFilter() {
            // The live preview point lies under the cursor and could otherwise be picked itself,
            // so it is excluded while it exists.
            final Filter baseFilter = super.getActualFilter();
            if (currentStepPreview == null)
                return baseFilter;
            return new Filter() {
                public boolean evaluate(ICanvasObject obj) {
                    return (obj != currentStepPreview) && baseFilter.evaluate(obj);
                }
            };
        }

        @Override
        protected void dispatchHover(List objects, MouseEvent e, Point controllerInitialPoint) {
            // Each hover starts by clearing highlights and hiding the preview. The preview is
            // shown again only over exactly one locus, and attachExtremumPoint hides it again if
            // that locus has no extremum near the cursor's logical position.
            getViewCanvas().clearHighlights();
            if (currentStepPreview != null)
                ((IPointObject) currentStepPreview).setVisibility(Visibility.SUPERHIDDEN);
            if (!objects.isEmpty()) {
                highlightObjects(objects);
                if (currentStepPreview != null) {
                    if (objects.size() == 1) {
                        ((IPointObject) currentStepPreview).setVisibility(Visibility.VISIBLE);
                        LocusObject locus = (LocusObject) objects.get(0);
                        attachExtremumPoint(locus, ((IPointObject) currentStepPreview), locus.getOwner().getSpace().toLogical(controllerInitialPoint));
                    }
                }
                return;
            }
        }

    };

    @Override
    protected ICanvasObject buildPreview(ICanvasObject obj) {
        return createExtremumPoint((IPointObject) obj);
    }


    /**
     * Sends a zeroed mouse-moved event to the current step so that its move handling runs again
     * before the tuple is processed.
     */
    @Override
    protected void beforeTuple(Object[] objects) {
        //unused args
        ((IInteractiveStep) getCurrentState()).mouseMoved(new MouseEvent(getViewCanvas().getComponent(), 0, 0, 0, 0, 0, 0, false));
    }

    /**
     * Discards the construction only if the transaction already recorded something; the dispatcher
     * is told of the cancel in every case.
     */
    @Override
    public void cancel() {
        Transaction2 transaction = getTransaction();
        if ((transaction != null) && (!transaction.isEmpty()))
            reset();
        getActionDispatcher().constructionCanceled();
    }

}
