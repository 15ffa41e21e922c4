/*
 * Turns mouse clicks into the ordered slots of a geometric command. Each click is tested against
 * the filter of the first empty slot, found as the first clear bit of foundTypes, and an accepted
 * object fills foundObjects and points at that index. A click on a curve where a point is allowed,
 * or on two overlapping curves, creates a point glued to the curve or to their intersection. That
 * point goes onto the sheet as a temporary object and fills the slot instead. After each filled
 * slot checkComplete runs, and only when it reports false is onNextFound called, which the
 * construction subclass overrides to build a floating preview.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Point;
import java.util.List;

import rus.sketchpad.control.impl.BaseObjectController;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TypesOrObjectFilter;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.points.CurvePointGlue;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewHelpers;

/**
 * This abstract controller is the base for all geometric controllers.
 */
public abstract class AbstractGeomController extends BaseObjectController {
    protected String undoId = "TODO: i18n description";

    protected AbstractGeomController(String id, Class filters[], String titleKeys[], String cursorKeys[], String undoKey) {
        super(id, filters, titleKeys, cursorKeys, undoKey);
    }

    /**
     * Takes boolean object filters. The construction subclass passes TypesOrObjectFilter instances
     * here, which checkObject and checkEqual test with containsClass.
     */
    public AbstractGeomController(String id, IBooleanObjectFilter[] filters, String[] titleKeys, String[] cursorKeys,
                           String undoKey) {
        super(id, filters, titleKeys, cursorKeys, undoKey);
    }

    /**
     * A point on top of the overlapping objects is handed to the base class as a direct click.
     * Otherwise the overlap is resolved here, and if that claims the click, checkComplete is run
     * once more.
     */
    protected void mousePressedMultiObjects(List objects, Point p) {
        if (objects.get(0) instanceof IPointObject) { // click point directly
            super.mousePressedMultiObjects(objects, p);
        } else {
            if (checkMultiRolloverObject(objects, p)) {
                checkComplete();
            } else {
                onNextBlank(foundObjects, points, p);
            }
        }
    }

    // determine if concrete object filter has been already added to the founded ones
    protected boolean isObjectAlreadyAdded(ICanvasObject object) {
        // Only slots before the first clear bit are scanned, since slots are filled in order.
        // Objects are compared by identity, so an equal but distinct object does not count as
        // already added.
        int blankIndex = foundTypes.nextClearBit(0);
        for (int i = 0; i < blankIndex; i++) {
            if (foundObjects[i] == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to place object into the first empty slot and returns true when the click was
     * consumed. That means the slot was filled, by the object or by a point glued to it, or the
     * first found object was clicked again. A rejected or duplicate object is removed from the
     * selection and false is returned.
     */
    protected boolean checkObject(ICanvasObject object, Vector2D logical) {
        // check object on found using filter of non-found objects
        int nextNullIndex = foundTypes.nextClearBit(0);
        if (nextNullIndex >= 0) {
            SelectableObjectFilter oFilter = new SelectableObjectFilter(filters[nextNullIndex], getApplication().getModeSettings());
            if (oFilter.evaluate(object)) {
                // if filter allows also points objects and click was doing on some line create
                // an exactly point
                if (filters[nextNullIndex] instanceof TypesOrObjectFilter
                        && ((TypesOrObjectFilter) filters[nextNullIndex]).containsClass(IPointObject.class)
                        && object instanceof IParametricCurveObject && logical != null) {
                    // A curve clicked where the slot also admits points gives a new point glued at
                    // parameter t of the click, so a click on a line fills the slot with a point
                    // on that line rather than the line. Its initial coordinates come from
                    // curve.tangent(1.0), and the glue records the curve and t.
                    foundTypes.set(nextNullIndex);
                    IParametricCurveObject curve = (IParametricCurveObject) object;
                    double t = curve.toParametric(logical);
                    IPointObject smartPoint = createPoint(curve.tangent(1.0), null);
                    smartPoint.setGlue(new CurvePointGlue(curve, t));
                    foundObjects[nextNullIndex] = smartPoint;
                    points[nextNullIndex] = logical;
                    getActiveSheet().addTemporaryObject(smartPoint);
                    if (!checkComplete()) {
                        onNextFound(foundObjects, points, foundTypes, nextNullIndex);
                    }
                    return true;
                }
                // protect original object between multiple selecting
                if (nextNullIndex != 0 && foundObjects[0] == object) { // second or greater filter is passed, and it is first object
                    getActiveSheet().getSelection().remove(object);
                    return true;
                }
                // check on already added
                if (isObjectAlreadyAdded(object)) {
                    getActiveSheet().getSelection().remove(object);
                    return false;
                }
                // The object itself fills the slot and is selected, while glued points are only
                // added as temporary sheet objects.
                foundTypes.set(nextNullIndex);
                foundObjects[nextNullIndex] = object;
                points[nextNullIndex] = logical;
                getActiveSheet().getSelection().add(object);
                if (!checkComplete()) {
                    onNextFound(foundObjects, points, foundTypes, nextNullIndex);
                }
                return true;
            } else {
                getActiveSheet().getSelection().remove(object);
            }
        }
        return false;
    }

    // determine two "superimposed" objects (for example Line and Circle)
    protected boolean checkMultiRolloverObject(List objects, Point p) {
        ISpace space = getActiveSheet().getRootSpace();
        int nextNullIndex = foundTypes.nextClearBit(0);
        ICanvasObject obj1 = (ICanvasObject) objects.get(0);
        ICanvasObject obj2 = (ICanvasObject) objects.get(1);
        SelectableObjectFilter oFilter = new SelectableObjectFilter(filters[nextNullIndex], getApplication().getModeSettings());
        if (obj1 != null && obj2 != null) {
            if (oFilter.evaluate(obj1) && oFilter.evaluate(obj2)) {
                // A point in the pair takes precedence over the curves, and the first entry is
                // preferred.
                if (obj1 instanceof IPointObject) {
                    return checkObject(obj1, p);
                } else if (obj2 instanceof IPointObject) {
                    return checkObject(obj2, p);
                }
                // The slot bit is set before checkEqual runs, because its circle branch fills the
                // slot without setting the bit itself.
                foundTypes.set(nextNullIndex);
                IParametricCurveObject c1 = (IParametricCurveObject) obj1;
                IParametricCurveObject c2 = (IParametricCurveObject) obj2;
                if (checkEqual(c1, c2, space.toLogical(p), objects, nextNullIndex)) {
                    return true;
                }
                // Otherwise the click is treated as the intersection of the two curves. If the
                // slot filter rejects that point, the overlapping objects the filter does accept
                // are used instead: the first one directly, or the dialog choice when several
                // pass.
                IPointObject smartPoint = createCurvesIntersectionPoint(c1, c2, space.toLogical(p));
                if (!oFilter.evaluate(smartPoint)) {
                    List foundObjects2 = ModelHelpers.findObjects(objects, oFilter);
                    if (foundObjects2.size() >= 1) {
                        ICanvasObject obj;
                        obj = (ICanvasObject) foundObjects2.get(0);
                        if (foundObjects2.size() > 1) {
                            obj = (ICanvasObject) ViewHelpers.showSelectionDialog(foundObjects2, obj);
                            // A closed dialog cancels the whole operation, which counts as handled.
                            if (obj == null) {
                                operationCancelled();
                                return true;
                            }
                        }
                        foundTypes.set(nextNullIndex);
                        foundObjects[nextNullIndex] = obj;
                        if (!checkComplete()) {
                            onNextFound(foundObjects, points, foundTypes, nextNullIndex);
                        }
                        return true;
                    }
                }
                // The intersection point is recorded together with the logical click location and
                // kept as a temporary object.
                foundObjects[nextNullIndex] = smartPoint;
                points[nextNullIndex] = space.toLogical(p);
                getActiveSheet().addTemporaryObject(smartPoint);
                if (!checkComplete()) {
                    onNextFound(foundObjects, points, foundTypes, nextNullIndex);
                }
                return true;
            }
        }
        // the caller runs the blank-click handling on false
        return false;
    }

    private IPointObject createCurvesIntersectionPoint(IParametricCurveObject c1, IParametricCurveObject c2, Vector2D p) {
        // The point is created with fixed initial coordinates and then handed to Geom.attachPoint
        // together with both curves and the click location p.
        IPointObject smartPoint = createPoint(new Vector2D(1, 1), null);
        Geom.attachPoint(smartPoint, c1, c2, p);
        return smartPoint;
    }

    protected void multiRollover(List objects, Vector2D point) {
        // Only the second overlapping entry is highlighted as a rollover. With fewer than two
        // objects nothing happens.
        if (objects.size() > 1) {
            ICanvasObject obj = (ICanvasObject) objects.get(1);
            getViewCanvas().addRolloverObject(obj);
            onRollOverObject(obj, point);
        }
    }

    /**
     * Returns true when c1 and c2 are lines with collinear directions at parameter 0, or circles
     * that Utils.areCirclesEqual reports as equal. In both cases the user picks one of them in a
     * dialog that defaults to the first overlapping object, and closing it calls
     * operationCancelled. Returning false leaves the caller to build an intersection point.
     */
    public boolean checkEqual(IParametricCurveObject c1, IParametricCurveObject c2, Vector2D point, List overlappingObjects, int index) {
        // check on overlapped or coincident lines
        if (c1 instanceof ILineObject && c2 instanceof ILineObject) {
            Vector2D derivative1 = c1.tangent(0);
            Vector2D derivative2 = c2.tangent(0);
            if (Utils.isCollinear(derivative1, derivative2)) { // found 2 same lines, need to show a dialog for proper selection
                IParametricCurveObject line = (IParametricCurveObject) ViewHelpers.showSelectionDialog(overlappingObjects, overlappingObjects
                        .get(0));
                if (line != null) {
                    // When the slot admits points and a location is known, the chosen line is
                    // selected, but the slot ends up holding a point glued to it at the click's
                    // parameter.
                    if (filters[index] instanceof TypesOrObjectFilter
                        && ((TypesOrObjectFilter) filters[index]).containsClass(IPointObject.class) && point != null) {
                        foundTypes.set(index);
                        foundObjects[index] = line;
                        points[index] = point;
                        getActiveSheet().getSelection().add(line);
                        double t = line.toParametric(point);
                        IPointObject smartPoint = createPoint(line.tangent(1.0), null);
                        smartPoint.setGlue(new CurvePointGlue(line, t));
                        foundObjects[index] = smartPoint;
                        points[index] = point;
                        getActiveSheet().addTemporaryObject(smartPoint);
                    } else {
                        foundTypes.set(index);
                        foundObjects[index] = line;
                        points[index] = point;
                        getActiveSheet().getSelection().add(line);
                    }
                    if (!checkComplete()) {
                        onNextFound(foundObjects, points, foundTypes, index);
                    }
                } else {
                    operationCancelled();
                }
                return true;
            }
        } else if (c1 instanceof ICircleObject && c2 instanceof ICircleObject) {
            if (Utils.areCirclesEqual((ICircleObject) c1, (ICircleObject) c2)) {
                IParametricCurveObject circle = (IParametricCurveObject) ViewHelpers.showSelectionDialog(overlappingObjects, overlappingObjects
                        .get(0));
                if (circle != null) {
                    // direct construct point on circle
                    getActiveSheet().getSelection().add(circle);
                    double t = circle.toParametric(point);
                    IPointObject smartPoint = createPoint(circle.tangent(1.0), null);
                    smartPoint.setGlue(new CurvePointGlue(circle, t));
                    foundObjects[index] = smartPoint;
                    points[index] = point;
                    getActiveSheet().addTemporaryObject(smartPoint);
                    if (!checkComplete()) {
                        onNextFound(foundObjects, points, foundTypes, index);
                    }
                } else {
                    operationCancelled();
                }
                return true;
            }
        }

        return false;
    }
}
