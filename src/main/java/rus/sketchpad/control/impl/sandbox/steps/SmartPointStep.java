/*
 * Extends object selection so that a click always yields a point. The point is an existing point
 * under the cursor, a point on a single curve, a point attached to two crossing curves, or a free
 * point at the logical click place. Points under the cursor take precedence over curves. Given an
 * IPreviewProvider, its preview point is reused instead of creating a new one, and mouse moves
 * keep placing it where a click would. Ambiguous cases open a popup.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.TypeObjectFilter;
import rus.sketchpad.helpers.filters.TypesOrObjectFilter;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.view.IViewCanvas;

/**
 * smart point is either attached to an existing point (allows also to select an object,
 * so that the filter must work also with points), or to an existing curve or a line, or to
 * a pair of existing curves or lines (reports an intersection point). if there is
 * more than one object to attach to, shows a popup menu
 */
public class SmartPointStep extends SelectObjectStep {
	private static final Log LOG = LogFactory.getLog(SmartPointStep.class);
	/**
	 * Used to split the hits by type: points are examined first, then curves.
	 */
	private static final IBooleanObjectFilter POINT_FILTER =
    		new TypeObjectFilter(IPointObject.class);
    private static final IBooleanObjectFilter CURVE_FILTER =
    		new TypeObjectFilter(IParametricCurveObject.class);

    /**
     * Null unless supplied. start casts its preview to IPointObject, so it must provide a point.
     */
    private final IPreviewProvider previewAccessor;
    /**
     * Set in start and cleared in end. While it is set, it is attached and reported in place of a
     * newly created point.
     */
    private transient IPointObject preview = null;

	public SmartPointStep(String aName, String aTitle, String aDescription) {
        // The base filter accepts points and parametric curves. The filtering constructors narrow
        // it further with AndObjectFilter.
        super(aName, aTitle, aDescription, new TypesOrObjectFilter(IPointObject.class, IParametricCurveObject.class));
        this.previewAccessor = null;
    }

	public SmartPointStep(String aName, String aTitle, String aDescription, IBooleanObjectFilter aFilter) {
        super(aName, aTitle, aDescription,
        		new AndObjectFilter(new TypesOrObjectFilter(IPointObject.class, IParametricCurveObject.class), aFilter));
        this.previewAccessor = null;
    }

	public SmartPointStep(String aName, String aTitle, String aDescription, IPreviewProvider previewAccessor) {
        super(aName, aTitle, aDescription, new TypesOrObjectFilter(IPointObject.class, IParametricCurveObject.class));
        this.previewAccessor = previewAccessor;
    }

	public SmartPointStep(String aName, String aTitle, String aDescription, IPreviewProvider previewAccessor,
	        IBooleanObjectFilter aFilter) {
        super(aName, aTitle, aDescription,
        		new AndObjectFilter(new TypesOrObjectFilter(IPointObject.class, IParametricCurveObject.class), aFilter));
        this.previewAccessor = previewAccessor;
    }

	public void start() {
		super.start();
		if (previewAccessor != null) {
		    preview = (IPointObject) previewAccessor.getPreview();
		}
	}

	public void end() {
		super.end();
		preview = null;
	}

	protected void processFound(final List found, MouseEvent e, Vector2D place) {
		ISheet sheet = getSheet();
		// Nothing is under the cursor, so a free point is attached at the click place.
		if (found.isEmpty()) {
            IPointObject freePoint;
            if (preview != null) {
                freePoint = preview;
            }
            else {
                freePoint = Geom.createPoint(sheet);
            }
            Geom.attachPoint(freePoint, place);
            reportFoundObject(freePoint);
		}
		else {
			List onlyPoints = ModelHelpers.findObjects(found, POINT_FILTER);
			if (!onlyPoints.isEmpty()) {
                if (onlyPoints.size() == 1) {
                    reportFoundObject((ICanvasObject) onlyPoints.get(0));
                }
                else {
                    // several points - let the user pick one
                    narrowSelection(onlyPoints, place, e.getX(), e.getY());
                }
				// Returning here means curves are never considered once any point was hit.
				return;
			}
			List onlyCurves = ModelHelpers.findObjects(found, CURVE_FILTER);
			if (!onlyCurves.isEmpty()) {
				if (onlyCurves.size() == 1) {
					// point on a single curve
					reportSingleCurve((IParametricCurveObject) onlyCurves.get(0), place);
					return;
				}
				// Exactly two curves that are not collinear at place give a point attached to
				// both.
				if (onlyCurves.size() == 2) {
				    IParametricCurveObject c0 = (IParametricCurveObject) onlyCurves.get(0);
				    IParametricCurveObject c1 = (IParametricCurveObject) onlyCurves.get(1);
				    if (!Geom.isCollinear(c0, c1, place)) {
                        // two crossing curves - report their intersection
                        reportCirvesIntersection(c0, c1, place);
                        return;
				    }
				}
				// several curves or an ambiguous pair - popup menu selection
				List actions = new ArrayList(onlyCurves.size());
				for (Iterator i = onlyCurves.iterator(); i.hasNext();) {
					IParametricCurveObject nextCurve = (IParametricCurveObject) i.next();
					actions.add(new SmartPointCurvePopupAction(this, nextCurve, place));
				}
				// Uses narrowSelectionEx because these items attach a point rather than report the
				// curve itself.
				narrowSelectionEx(actions, e.getX(), e.getY());
			}
		}
	}

	protected void processRollovers(List found, MouseEvent e, Vector2D place) {
		// start with no rollovers
		IViewCanvas canvas = getViewCanvas();
		canvas.clearRollover();
		List onlyPoints = ModelHelpers.findObjects(found, POINT_FILTER);
		if (!onlyPoints.isEmpty()) {
			addRollover(onlyPoints);
			if (preview != null) {
			    // Over points the preview is set to SUPERHIDDEN; the other branches set it back to
			    // VISIBLE. It is still moved so it keeps pace with the cursor.
			    preview.setVisibility(Visibility.SUPERHIDDEN);
			    if (onlyPoints.size() == 1) {
					// snap the preview to the existing point
					IPointObject existing = (IPointObject) onlyPoints.get(0);
					Geom.attachPoint(preview, existing.getVector());
				}
				else {
					// no idea, stick somewhere nearby
					Geom.attachPoint(preview, place);
				}
			}
			return;
		}
		List onlyCurves = ModelHelpers.findObjects(found, CURVE_FILTER);
		if (!onlyCurves.isEmpty()) {
			addRollover(onlyCurves);
			if (preview != null) {
			    preview.setVisibility(Visibility.VISIBLE);
				if (onlyCurves.size() == 1) {
                    IParametricCurveObject same = (IParametricCurveObject) onlyCurves.get(0);
                    Geom.attachPoint(preview, same, place);
                }
                else {
                    // With two or more curves only the first two are compared. With three or more,
                    // processFound opens a popup instead, so the preview can differ from what a
                    // click produces.
                    IParametricCurveObject c0 = (IParametricCurveObject) onlyCurves.get(0);
                    IParametricCurveObject c1 = (IParametricCurveObject) onlyCurves.get(1);
                    if (Geom.isCollinear(c0, c1, place)) {
                        // no idea, stick somewhere nearby
						Geom.attachPoint(preview, place);
                    }
                    else {
                        Geom.attachPoint(preview, c0, c1, place);
				    }
				}
			}
			return;
		}
        // nothing found - a free point at the cursor
		if (preview != null) {
		    preview.setVisibility(Visibility.VISIBLE);
			Geom.attachPoint(preview, place);
		}
	}

	public void tryObject(ICanvasObject object) {
		// Only points are accepted here. A curve passed in is ignored.
		if (POINT_FILTER.evaluate(object)) {
			reportFoundObject(object);
		}
	}

	/**
	 * Reuses the preview when present, so the point already shown during moves becomes the result.
	 */
	protected void reportSingleCurve(IParametricCurveObject curve, Vector2D place) {
		ISheet sheet = getSheet();
		IPointObject freePoint;
		if (preview != null) {
		    freePoint = preview;
		}
		else {
		    freePoint = Geom.createPoint(sheet);
		}
		Geom.attachPoint(freePoint, curve, place);
		reportFoundObject(freePoint);
	}

	/**
	 * Same reuse as reportSingleCurve, but the point is attached to both curves near place.
	 */
	protected void reportCirvesIntersection(IParametricCurveObject curve0, IParametricCurveObject curve1, Vector2D place) {
		ISheet sheet = getSheet();
        IPointObject freePoint;
        if (preview != null) {
            freePoint = preview;
        }
        else {
            freePoint = Geom.createPoint(sheet);
        }
		Geom.attachPoint(freePoint, curve0, curve1, place);
		reportFoundObject(freePoint);
	}
    
    public String toString() {
        // The filter is not included here, unlike the base toString.
        return getName() + " [smart-point]";
    }
}
