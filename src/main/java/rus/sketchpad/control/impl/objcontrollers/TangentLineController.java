/*
 * Builds a line tangent to a parametric curve at a point on it. The user picks either an existing
 * point lying on a curve or at an intersection, or a curve itself. A catch-all first step leads to
 * one pick step. When that step becomes current, createTangentLine creates two hidden previews, a
 * cursor point and a line through it, which the hover handler glues to the curve under the mouse
 * so the tangent follows the cursor. Clicks go through dispatchObjects, which submits directly or
 * opens a popup when the choice is ambiguous. createTangentLine reads the submitted arguments back
 * once the construction finishes, and attachTangentLine glues the final line to the chosen curve
 * and point.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import glue.ParametricCurveGlue;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;

import filter.AnyFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import glue.IntersectionGlue;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.AnyMouseStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.HoverHighlightListener;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.FixedTangentLineGlue;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TangentGlue;
import rus.sketchpad.view.ViewCanvas;

public class TangentLineController extends PreviewStep
{
    public TangentLineController() {
        super("tangent-line", "undo.create.tangent");
        // The first step only consumes a mouse action; completing the pick step finishes the
        // construction with one result.
        setSteps(fictiveStep, pointOnCurveStep);
        addTransition(fictiveStep, AbstractStep.COMPLETED_EVENT, pointOnCurveStep);
        addFinalTransition(pointOnCurveStep, AbstractStep.COMPLETED_EVENT);
        setArity(1);
    }

    /**
     * Keeps an existing tangent glue and swaps its curve or point only when they differ, so
     * repeated hover calls don't rebuild it. Any other glue, such as the preview's fixed-direction
     * glue, is replaced by a new tangent glue.
     */
    private void attachTangentLine(IParametricCurveObject parametricCurve, IPointObject point, ILineObject line) {
        if (line.getGlue() instanceof TangentGlue) {
            TangentGlue tangentGlue = (TangentGlue) line.getGlue();
            if (tangentGlue.getCurve() != parametricCurve)
                tangentGlue.setCurve(parametricCurve);
            if (tangentGlue.getPoint() != point)
                tangentGlue.setPoint(point);
        } else
            line.setGlue(new TangentGlue(parametricCurve, point));
        line.setVisibility(Visibility.VISIBLE);
    }

    protected ILineObject createTangentLine(ILineObject current) {
        ISheet sheet = getSheet();
        // Entering the pick step, the cursor point becomes the step preview and the returned line
        // becomes the construction preview. The line starts with the fixed direction (1, 0)
        // through that point, and both stay hidden until hovering finds a curve.
        if (getCurrentState() == pointOnCurveStep) {
            IPointObject cursorPoint = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(cursorPoint, Vector2D.ZERO);
            cursorPoint.setVisibility(Visibility.SUPERHIDDEN);
            setCurrentStepPreview(cursorPoint);
            ILineObject tangentPreview = SheetObjects.createLine(sheet, LineVariant.LINE);
            tangentPreview.setGlue(new FixedTangentLineGlue(new Vector2D(1, 0), cursorPoint));
            tangentPreview.setVisibility(Visibility.SUPERHIDDEN);
            return tangentPreview;
        } else if (isFinished()) {
            IPointObject currentPoint = (IPointObject) getCurrentStepPreview();
            IParametricCurveObject curve;
            IPointObject destPoint;
            // Step 1's first argument is either a clicked curve or an existing point. The second,
            // when present, is a position in the curve case, or the curve chosen from a popup in
            // the point case.
            Object inputPoint = getArgument(1, 0);
            if (inputPoint instanceof IParametricCurveObject) {
                curve = (IParametricCurveObject) inputPoint;
                double pos;
                // Without a click position the point goes to the middle of the parameter range;
                // for example, a range of 0 to 2 gives parameter 1.
                if (getArguments(1).size() > 1)
                    pos = curve.toParametric((Vector2D) getArgument(1, 1));
                else
                    pos = (curve.getRangeLower() + curve.getRangeUpper()) / 2;
                SheetObjects.glueToCurveAt(currentPoint, curve, pos);
                destPoint = currentPoint;
            } else {
                // For an existing point, the curve comes from its curve glue; otherwise, as with
                // intersection points, it comes from the curve submitted alongside it.
                destPoint = (IPointObject) inputPoint;
                if (destPoint.getGlue() instanceof ParametricCurveGlue)
                    curve = ((ParametricCurveGlue) destPoint.getGlue()).getCurve();
                else
                    curve = (IParametricCurveObject) getArgument(1, 1);
            }
            // Both the destination point and the line are made visible, undoing the hidden state
            // they had as previews.
            destPoint.setVisibility(Visibility.VISIBLE);
            current.setVisibility(Visibility.VISIBLE);
            attachTangentLine(curve, destPoint, current);
            // When an existing point was used, the preview point is left over and removed. In the
            // two-curve popup case the preview itself is the destination and is kept.
            if (currentPoint != destPoint)
                removeObject(currentPoint);
        }
        return current;
    }

    /**
     * Accepts objects glued to a curve or to an intersection, that is, points lying on at least
     * one curve.
     */
    private final static Filter pointOnCurveGlueFilter = new Filter() {
        public boolean evaluate(ICanvasObject obj) {
            IGlue glue = obj.getGlue();
            return (glue instanceof ParametricCurveGlue ||
                    glue instanceof IntersectionGlue);
        }
    };

    private final static ExactTypeFilter curveFilter = new ExactTypeFilter(IParametricCurveObject.class);

    private final AnyMouseStep fictiveStep = new AnyMouseStep("fictive-step",
            "controllers.tangent.point", "cursors.tangent.step1");

    /**
     * The step accepts either such points or parametric curves.
     */
    private final FilteredTool pointOnCurveStep = new FilteredTool("point-on-curve",
            "controllers.tangent.point", "cursors.tangent.step1",
            new AnyFilter(pointOnCurveGlueFilter, curveFilter)) {
        {
            setTreatReleaseAsPressed(false);
        }

        @Override
        protected Filter getActualFilter() {
            // Both previews lie under the cursor, so they are filtered out while they exist to
            // keep them from being picked.
            final Filter baseFilter = super.getActualFilter();
            if (currentStepPreview == null)
                return baseFilter;
            return new Filter() {
                public boolean evaluate(ICanvasObject obj) {
                    return (obj != currentStepPreview) && (obj != constructionPreview) && baseFilter.evaluate(obj);
                }
            };
        }

        @Override
        protected void dispatchObjects(List capturedObjects, MouseEvent e, Point controllerInitialPoint) {
            // The preview point is dropped from the captured list in case it slipped through; if
            // nothing is left, both previews are hidden.
            if (currentStepPreview != null)
                capturedObjects.remove(currentStepPreview);
            if (capturedObjects.isEmpty()) {
                if (currentStepPreview != null) {
                    ((IPointObject)currentStepPreview).setVisibility(Visibility.SUPERHIDDEN);
                    ((ILineObject) constructionPreview).setVisibility(Visibility.SUPERHIDDEN);
                }
                return;
            }

            final List pointOnCurveGlues = ModelHelpers.findObjects(capturedObjects, pointOnCurveGlueFilter);

            TangentLineController.this.fixTargetFrame();
            ViewCanvas view = getViewCanvas();

            // Points take priority over curves. A single point on one curve submits at once, a
            // single intersection point asks which parent curve to use, and several points open a
            // popup to choose among them.
            if (!pointOnCurveGlues.isEmpty()) {
                if (pointOnCurveGlues.size() == 1) {
                    final IPointObject point = (IPointObject) pointOnCurveGlues.get(0);
                    IGlue glue = point.getGlue();
                    if (glue instanceof ParametricCurveGlue)
                        submitAtPoint(point, controllerInitialPoint);
                    else {
                        // Each parent curve gets a popup action that submits the point, that curve
                        // and the click position, plus a highlight listener for that curve.
                        List parents = glue.getParents();
                        List actions = new ArrayList(parents.size());
                        List highlighters = new ArrayList(parents.size());
                        for (Iterator iterator = parents.iterator(); iterator.hasNext();) {
                            IParametricCurveObject curve = (IParametricCurveObject) iterator.next();
                            actions.add(new PointCurvePopupAction(point, curve, controllerInitialPoint));
                            highlighters.add(new HoverHighlightListener(view, curve));
                        }
                        showPopupMenu(actions, highlighters, controllerInitialPoint);
                    }
                } else {
                    showObjectsPopup(pointOnCurveGlues, controllerInitialPoint);
                }
                return;
            }

            List curves = ModelHelpers.findObjects(capturedObjects, curveFilter);
            // With no point hit, one curve submits directly. Two curves offer the preview point
            // with either curve, since hovering glued the preview to their intersection. Three or
            // more curves offer each curve at the clicked logical position.
            if (!curves.isEmpty()) {
                if (curves.size() == 1) {
                    submitAtPoint(((IParametricCurveObject) curves.get(0)), controllerInitialPoint);
                } else if (curves.size() == 2) {
                    List actions = new ArrayList(curves.size());
                    List highlighters = new ArrayList(curves.size());
                    for (Iterator iterator = curves.iterator(); iterator.hasNext();) {
                        IParametricCurveObject curve = (IParametricCurveObject) iterator.next();
                        actions.add(new PointCurvePopupAction((IPointObject) currentStepPreview, curve,
                                controllerInitialPoint));
                        highlighters.add(new HoverHighlightListener(view, curve));
                    }
                    showPopupMenu(actions, highlighters, controllerInitialPoint);
                } else {
                    List actions = new ArrayList(curves.size());
                    List highlighters = new ArrayList(curves.size());
                    for (Iterator iterator = curves.iterator(); iterator.hasNext();) {
                        IParametricCurveObject curve = (IParametricCurveObject) iterator.next();
                        actions.add(new CurvePopupAction(curve, curve.getOwner().getSpace().toLogical(controllerInitialPoint)));
                        highlighters.add(new HoverHighlightListener(view, curve));
                    }
                    showPopupMenu(actions, highlighters, controllerInitialPoint);
                }
            }
        }

        @Override
        protected void dispatchHover(List objects, MouseEvent e, Point controllerInitialPoint) {
            getViewCanvas().clearHighlights();

            // Hover mirrors the click rules. Over one curve point, the hidden preview point is
            // glued to that curve at the point's position and the tangent preview follows. Over an
            // intersection point, the preview point is only moved there and the line is hidden,
            // since no single curve is known.
            List pointOnCurveGlues = ModelHelpers.findObjects(objects, pointOnCurveGlueFilter);
            if (!pointOnCurveGlues.isEmpty()) {
                highlightObjects(pointOnCurveGlues);
                if (currentStepPreview != null) {
                    ((IPointObject) currentStepPreview).setVisibility(Visibility.SUPERHIDDEN);
                    if (pointOnCurveGlues.size() == 1) {
                        IPointObject point = (IPointObject) pointOnCurveGlues.get(0);
                        IGlue glue = point.getGlue();
                        if (glue instanceof ParametricCurveGlue) {
                            IParametricCurveObject curve = ((ParametricCurveGlue) glue).getCurve();
                            SheetObjects.glueToCurve(((IPointObject) currentStepPreview), curve, point.getVector());
                            attachTangentLine(curve, (IPointObject) currentStepPreview, (ILineObject) constructionPreview);
                        } else {
                            SheetObjects.glueToFreePosition(((IPointObject) currentStepPreview), point.getVector());
                            ((ILineObject) constructionPreview).setVisibility(Visibility.SUPERHIDDEN);
                        }
                    } else
                        ((ILineObject) constructionPreview).setVisibility(Visibility.SUPERHIDDEN);
                }
                return;
            }

            List curves = ModelHelpers.findObjects(objects, curveFilter);
            if (!curves.isEmpty()) {
                highlightObjects(curves);
                // Over bare curves the preview point is shown. With one curve it is glued near the
                // cursor and the tangent follows; with two it sits at their intersection near the
                // cursor and the line stays hidden until a curve is chosen.
                if (currentStepPreview != null) {
                    ((IPointObject) currentStepPreview).setVisibility(Visibility.VISIBLE);
                    if (curves.size() == 1) {
                        IParametricCurveObject curve = (IParametricCurveObject) curves.get(0);

                        SheetObjects.glueToCurve(((IPointObject) currentStepPreview), curve,
                                curve.getOwner().getSpace().toLogical(controllerInitialPoint));
                        attachTangentLine(curve, (IPointObject) currentStepPreview, ((ILineObject) constructionPreview));
                    } else if (curves.size() == 2) {
                        IParametricCurveObject curve1 = (IParametricCurveObject) curves.get(0);
                        IParametricCurveObject curve2 = (IParametricCurveObject) curves.get(1);
                        SheetObjects.glueToIntersection(((IPointObject) currentStepPreview), curve1, curve2,
                                curve1.getOwner().getSpace().toLogical(controllerInitialPoint));
                        ((ILineObject) constructionPreview).setVisibility(Visibility.SUPERHIDDEN);
                    }
                }
                return;
            }
            // nothing suitable under the cursor: hide the previews
            ((IPointObject) currentStepPreview).setVisibility(Visibility.SUPERHIDDEN);
            ((ILineObject) constructionPreview).setVisibility(Visibility.SUPERHIDDEN);
        }

        // Popup entry labelled with the curve. It submits three arguments, which createTangentLine
        // reads as point, curve and position; the curve is used there when the point has no curve
        // glue.
        class PointCurvePopupAction extends AbstractAction
        {
            private final IPointObject point;
            private final IParametricCurveObject curve;
            private final Point location;

            PointCurvePopupAction(IPointObject point, IParametricCurveObject curve, Point location) {
                super(curve.toString());
                this.point = point;
                this.curve = curve;
                this.location = location;
            }

            public void actionPerformed(ActionEvent e)
            {
                submitArguments(point, curve, curve.getOwner().getSpace().toLogical(location));
            }
        }

        // Popup entry labelled with the curve's rich-text form. It hands the curve and the click
        // position, already converted to logical coordinates when the menu was built, to submitAt.
        class CurvePopupAction extends AbstractAction
        {
            private final IParametricCurveObject curve;
            private final Vector2D position;

            public CurvePopupAction(IParametricCurveObject curve, Vector2D position) {
                super(curve.toString(FormatType.RICH_TEXT).getText());
                this.curve = curve;
                this.position = position;
            }

            public void actionPerformed(ActionEvent e)
            {
                submitAt(curve, position);
            }
        }
    };

    @Override
    protected ICanvasObject buildPreview(ICanvasObject sample) {
        return createTangentLine((ILineObject) sample);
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
