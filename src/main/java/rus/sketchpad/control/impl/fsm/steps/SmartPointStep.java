/*
 * Turns a click into a point object. An existing point is taken as it is. A curve yields a new
 * point glued to it, or to the crossing of two curves. Empty space yields a free point at the
 * snapped grid position. dispatchObjects and dispatchHover receive hit objects restricted to
 * points and parametric curves, with points ranked first, and a popup menu settles ties. A curve
 * accepted by additionalCurveFilter is reported through CURVE_FOUND_EVENT instead of being turned
 * into a point.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import filter.ClassesFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.TrueFilter;
import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ViewCanvas;

/**
 * Awaits for a click on object that will be consumed.
 */
public class SmartPointStep extends FilteredTool {
    /**
     * Same object as COMPLETED_EVENT, so transitions on either one fire alike.
     */
    public static final FsmEvent DONE_EVENT = COMPLETED_EVENT;
    public static final FsmEvent CURVE_FOUND_EVENT = new FsmEvent("curve-found");

    /**
     * These filters split the hit list into points and curves, while smartPointFilters, handed to
     * the base, admits both.
     */
    private static final Filter pointFilter = new ExactTypeFilter(IPointObject.class);
    private static final Filter curveFilter = new ExactTypeFilter(IParametricCurveObject.class);
    private static final ClassesFilter smartPointFilters =
            new ClassesFilter(IPointObject.class, IParametricCurveObject.class);

    /**
     * Curves this filter accepts are reported rather than given a point; changing it affects every
     * later curve hit.
     */
    private Filter additionalCurveFilter = TrueFilter.INSTANCE;

    public SmartPointStep(final String ID, final String name, final String hint) {
        super(ID, name, hint, smartPointFilters);
    }

    public void setAdditionalCurveFilter(final Filter additionalCurveFilter) {
        this.additionalCurveFilter = additionalCurveFilter;
    }

    @Override
    protected void dispatchObjects(final List objects,
                                   final MouseEvent e,
                                   final Point point) {
        final ISheet sheet = getSheet();

        final SketchFrameObject frame = (SketchFrameObject) getController().getTargetFrame();
        final SnapType snap = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));

        // With nothing hit, a new free point is created at the logical position, snapped to the
        // grid of the target frame.
        if (objects.isEmpty()) {
            // empty
            final IPointObject point1 = SheetObjects.createEmptyPoint(sheet);
            final Vector2D logical = snap.snapToGrid(frame.getSpace().toLogical(point), frame);
            SheetObjects.glueToFreePosition(point1, logical);
            submitInFrameAt(point1, frame, logical);
        }
        else {
            // point?
            final List pointObjects = ModelHelpers.findObjects(objects, pointFilter);
            // Points take priority: if any point was hit, curves are not considered at all.
            if (!pointObjects.isEmpty()) {
                if (pointObjects.size() == 1) {
                    // stop
                    submitAtPoint((ICanvasObject) pointObjects.get(0), point);
                }
                else {
                    // too much - show list
                    showObjectsPopup(pointObjects, point);
                }
                return;
            }

            final List curvesObjects = ModelHelpers.findObjects(objects, curveFilter);
            if (!curvesObjects.isEmpty()) {
                if (curvesObjects.size() == 1) {
                    // stop
                    final IParametricCurveObject curve = (IParametricCurveObject) curvesObjects.get(0);
                    // Each curve converts the screen point through its own owner's space, because
                    // curves may belong to different frames.
                    snapToCurve(curve, curve.getOwner().getSpace().toLogical(point));
                }
                else if (curvesObjects.size() == 2 && snap.isSmartPointSnap()) {
                    // stop
                    final IParametricCurveObject curve1 = (IParametricCurveObject) curvesObjects.get(0);
                    final IParametricCurveObject curve2 = (IParametricCurveObject) curvesObjects.get(1);
                    final Vector2D logicalPoint = curve1.getOwner().getSpace().toLogical(point);
                    if (!SheetObjects.tangentsParallel(curve1, curve2, logicalPoint)) {
                        if (curve1.getOwner() == curve2.getOwner()) {
                            // calculate intersection
                            snapBetweenCurves(curve1, curve2, logicalPoint);
                        }
                    }
                }
                else {
                    // too much - show list
                    final ViewCanvas viewCanvas = getViewCanvas();
                    final List<Action> actions = new ArrayList<Action>(curvesObjects.size());
                    final List<HoverHighlightListener> listeners = new ArrayList<HoverHighlightListener>(curvesObjects.size());
                    for (final IParametricCurveObject nextCurve : (List<IParametricCurveObject>) curvesObjects) {
                        final Vector2D logicalPoint = nextCurve.getOwner().getSpace().toLogical(point);
                        actions.add(new CurvePopupAction(nextCurve, logicalPoint));
                        listeners.add(new HoverHighlightListener(viewCanvas, nextCurve));
                    }
                    // Each item carries its own curve and that curve's logical point, and
                    // highlights the curve while hovered.
                    showPopupMenu(actions, listeners, point);
                }
            }
        }
    }

    @Override
    protected void dispatchHover(final List objects, final MouseEvent e, final Point point) {
        final ViewCanvas canvas = getViewCanvas();
        // Cleared first so objects from the previous pointer position do not stay lit.
        canvas.clearHighlight();
        // point?
        final List pointObjects = ModelHelpers.findObjects(objects, pointFilter);
        if (!pointObjects.isEmpty()) {
            // highlight all
            highlightObjects(pointObjects);
            return;
        }

        final List curvesObjects = ModelHelpers.findObjects(objects, curveFilter);
        if (!curvesObjects.isEmpty()) {
            // highlight all
            highlightObjects(curvesObjects);
            return;
        }

        // other objects, ignore for now
    }

    @Override
    public void acceptPoint(final ICanvasObject target) {
        // A point object is submitted, a curve is reported only if the additional filter accepts
        // it, and anything else is ignored.
        if (pointFilter.evaluate(target)) {
            // end
            submitObject(target);
        }
        else if (curveFilter.evaluate(target) &&
                additionalCurveFilter.evaluate(target)) {
            // end
            fireCurveFound((IParametricCurveObject) target);
        }
    }

    protected void snapToCurve(final IParametricCurveObject curve,
                               final Vector2D logicalPoint) {
        final ISheet sheet = getSheet();
        // If the additional filter accepts the curve, the curve itself is the result. Otherwise a
        // new point is glued to the curve near logicalPoint and submitted in the curve's frame.
        if (additionalCurveFilter.evaluate(curve)) {
            fireCurveFound(curve);
        }
        else {
            // stop
            final IPointObject point1 = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToCurve(point1, curve, logicalPoint);
            submitInFrameAt(point1, curve.getOwner(), logicalPoint);
        }
    }

    protected void snapBetweenCurves(final IParametricCurveObject curve1,
                                     final IParametricCurveObject curve2,
                                     final Vector2D logicalPoint) {
        // The intersection point is placed in the shared owner frame; dispatchObjects checks for a
        // common owner before calling.
        assert curve1.getOwner() == curve2.getOwner() : "Owners should be the same";

        final IPointObject point1 = SheetObjects.createEmptyPoint(getSheet());
        SheetObjects.glueToIntersection(point1, curve1, curve2, logicalPoint);
        submitInFrameAt(point1, curve1.getOwner(), logicalPoint);
    }

    protected void fireCurveFound(final IParametricCurveObject curve) {
        pushArgument(curve);
        postEvent(CURVE_FOUND_EVENT);
    }

    protected Filter getActualFilter() {
        return super.getActualFilter();
    }

    public String toString() {
        return getName() + " [smart-point]";
    }

    private class CurvePopupAction extends AbstractAction {
        private final IParametricCurveObject curve;
        private final Vector2D anchor;

        public CurvePopupAction(final IParametricCurveObject curve,
                                final Vector2D anchor) {
            super(curve.toString(FormatType.RICH_TEXT).getText());
            this.curve = curve;
            this.anchor = anchor;
        }

        public void actionPerformed(final ActionEvent e) {
            // A curve chosen from the menu follows the same rule as a single hit: it is reported
            // if the additional filter accepts it, and gets a glued point otherwise.
            snapToCurve(curve, anchor);
        }
    }
}
