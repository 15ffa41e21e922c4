package rus.sketchpad.control.impl.step;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.BaseMultistepController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.OnlyVisibleObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TypesOrObjectFilter;
import rus.sketchpad.helpers.visitors.CollectAllInRectVisitor;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.geom.points.CurvePointGlue;
import rus.sketchpad.model.impl.geom.points.EmptyPointGlue;
import rus.sketchpad.model.impl.geom.points.PointFactory;
import rus.sketchpad.model.impl.geom.points.PointObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.ModelRestrictionFor;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewHelpers;

/**
 * Class creates a "smart point" (have magnetism) in place
 * selected by user. "Smart point" is executes by this step
 * and returned by it.
 */
public class SmartPointStep extends ControllerStep {
    private final static Log log = LogFactory.getLog(SmartPointStep.class);
    // for consequence drawing and moving it needs to
    // store last created "smart point" to reuse it
    private IPointObject selectedPoint;

    /**
     * Step contruction.
     *
     * @param greedy  - true then step could execute without waiting and calculate filter.
     * @param message message that appears in status line during step action execution.
     * @param cursor  name of available cursor.
     */
    public SmartPointStep(boolean greedy, String message, String cursor) {
        super(greedy, message, cursor);
    }

    /**
     * Execute collect object visitors filtered by allowed elements:
     * points, lines and arcs;
     * Then keeps the clicked point or up to two clicked curves.
     *
     * @return List with clicked objects, could be empty; null for unknown filter type.
     */
    public List getResult() {
        if (getFilterType() == null || getFilterType().equals("point")) {
            // The filter is rebuilt on every call so it always follows the current show-hidden
            // setting and mode settings.
            setFilter(
                    new AndObjectFilter(
                            new SelectableObjectFilter(
                                    new TypesOrObjectFilter(
                                            IPointObject.class,
                                            IArcObject.class,
                                            ILineObject.class
                                    ),
                                    controller.getApplication().getModeSettings()
                            ),
                            new OnlyVisibleObjectFilter(
                                    !controller.getApplication().getWorkbook().
                                            getActiveSheet().getSettings().isShowHidden(), false
                            )
                    )
            );

            // should proccess itself 'cause should check
            // if initial clicked point is PointObject
            // or is IParametricCurve
            // for separate processing.
            CollectAllInSpotVisitor v = createAllVisitor();
            ModelHelpers.visit(controller.getApplication().getWorkbook().getActiveSheet(), v);
            // The list is cut down in place, so it is assumed to be modifiable.
            List l = v.getResult();
            if (l.isEmpty()) {
                return l;
            }

            // When the first hit is a point, only that point is kept and the rest are dropped.
            if (l.get(0) instanceof IPointObject) {
                if (l.size() > 1) {
                    l.subList(1, l.size()).clear();
                }
            } else if (l.get(0) instanceof IParametricCurveObject) {
                if (l.size() > 2) {
                    l.subList(2, l.size()).clear();
                }

                // This reads the application singleton instead of controller.getApplication(),
                // unlike the rest of the method.
                List tempObjs = SketchpadApplication.getApplication().getWorkbook().
                        getActiveSheet().getTemporaryObjects();

                // A curve that belongs to the sheet's temporary objects empties the result; with
                // two curves, either one being temporary empties it.
                if (l.size() == 1) {
                    if (tempObjs.contains(l.get(0))) {
                        l.clear();
                    } 
                } else if (
                        tempObjs.contains(l.get(0)) || tempObjs.contains(l.get(1))
                        ) {
                    l.clear();
                }
            } else {
                // A first hit that is neither a point nor a curve gives an empty result.
                l.clear();
            }

            return l;
        } else if (getFilterType().equals("rect")) {
            // A rectangle only collects points, never curves.
            setFilter(
                    new AndObjectFilter(
                            new SelectableObjectFilter(
                                    new TypesOrObjectFilter(
                                            IPointObject.class
                                    ),
                                    controller.getApplication().getModeSettings()
                            ),
                            new OnlyVisibleObjectFilter(
                                    !controller.getApplication().getWorkbook().
                                            getActiveSheet().getSettings().isShowHidden(), false
                            )
                    )
            );

            CollectAllInRectVisitor v = createAllRectVisitor();
            ModelHelpers.visit(controller.getApplication().getWorkbook().getActiveSheet(), v);
            return v.getResult();
        } else {
            // An unknown filter type is only logged, and the caller receives null instead of a
            // list.
            log.info("There's no such filterType" + getFilterType());
        }

        return null;
    }

    /**
     * Collect Final All In Spot objects with filter.
     *
     * @param sheet   - active sheet
     * @return List with objects under corsor.
     */
    private List collectAllInSpotObjects(ISheet sheet) {
        CollectAllInSpotVisitor v = createAllVisitor();
        ModelHelpers.visit(sheet, v);
        return v.getResult();
    }

    /**
     * Collect Temporary All In Spot objects with filter.
     *
     * @param sheet   - active sheet
     * @return List with objects under corsor.
     */
    private List collectAllInSpotTemporaryObjects(ISheet sheet) {
        CollectAllInSpotVisitor v = createAllVisitor();
        // Only the sheet's temporary objects are visited here, so nothing from the main pass is
        // counted twice.
        ModelHelpers.visit(sheet.getTemporaryObjects(), v);
        // removes IParametricCurveObject that are included as ascendant of
        // Temporary IPointObject
        ModelHelpers.filter(v.getResult(),
                new IBooleanObjectFilter() {
                    public boolean evaluate(ICanvasObject cobj) {
                        return cobj instanceof IPointObject;
                    }
                }
        );
        return v.getResult();
    }

    /**
     * Does intelligent processing depends on user's point behaviour during pick step.
     * Intelligent behaviour in following:
     * 1. Default result (no object under cursor) is creating brand new independent point on sheet.
     * 2. If the only object under cursor is a point, or the last selected point
     * is under cursor, result is that point.
     * 3. If 1 parametric curve then point glued to the curve is created;
     * if that curve is temporary result is independent point.
     *
     * Users interact with selection dialog to choose desired point.
     *
     * @return desired point.
     */
    public ICanvasObject getOrConstructResult() {
        ISheet sheet = controller.getApplication().getWorkbook().getActiveSheet();

        // collects points, lines and arcs including current temporary point objects
        setFilter(
                new AndObjectFilter(
                        new SelectableObjectFilter(
                                new TypesOrObjectFilter(
                                        IPointObject.class,
                                        IArcObject.class,
                                        ILineObject.class
                                ),
                                controller.getApplication().getModeSettings()
                        ),
                        new OnlyVisibleObjectFilter(
                                !controller.getApplication().getWorkbook().
                                        getActiveSheet().getSettings().isShowHidden(), false
                        )
                )
        );

        List objectsSpot = collectAllInSpotObjects(sheet);
        // The temporary points are appended last, so at a given spot the sheet's own objects come
        // first in the list.
        objectsSpot.addAll(collectAllInSpotTemporaryObjects(sheet));
        IPointObject point;

        if (objectsSpot.size() == 0) { // 1. point (independent point)
            point = processClickAtNoObjects(sheet);
        } else if (objectsSpot.size() == 1) {
            point = processClickAtSingleObject(objectsSpot, sheet);
        } else {
            point = processClickAtMultiplyObjects(objectsSpot, sheet);
        }

        // A cancelled dialog or an unsupported object leaves the previous selectedPoint unchanged.
        if (null != point) {
            selectedPoint = point;
        }

        return point;
    }

    /**
     * Creates point at clicking point.
     *
     * @param sheet     active sheet
     * @return  just created point.
     */
    private IPointObject createPoint(ISheet sheet) {
        PointFactory factory =
                (PointFactory) controller.getApplication().getGlobalFactory().
                        getFactory("component-point");

        ISpace space = sheet.getRootSpace();
        // The uid is taken from the factory for this sheet and the label is derived from it, so
        // name and label stay consistent.
        String pointName = factory.createNextObjectUid(sheet);
        String pointLabel = ModelHelpers.createLabelByUid(pointName);
        ConstructionDefaults defaults =
                controller.getApplication().getConstructionDefaults();

        // The point is built in logical coordinates converted from the screen click, using default
        // style and restriction. It is only returned, not added to the sheet here.
        return new PointObject(
                factory,
                pointName, pointLabel,
                space.toLogical(this.point),
                defaults.createPointStyle(),
                defaults.createMR(ModelRestrictionFor.COMMON_MODEL_RESTRICTION)
        );
    }

    /**
     * Click at no objects means simple point creating .
     *
     * @param sheet    currently active sheet
     * @return just create point.
     */
    private IPointObject processClickAtNoObjects(ISheet sheet) {
        IPointObject point = createPoint(sheet);
        // A point with EmptyPointGlue is not attached to anything, which makes it independent.
        point.setGlue(new EmptyPointGlue());
        return point;
    }

    /**
     * Click at one point means that return this point as result.
     * Click at a curve produces point glued to that curve.
     *
     * @param objectsSpot          List of with single object under cursor.
     * @param sheet                currently active sheet
     * @return point or null if any problem ocurrs.
     */
    private IPointObject processClickAtSingleObject(List objectsSpot, ISheet sheet) {
        ISpace space = sheet.getRootSpace();

        // case 2. select only this point
        if (objectsSpot.get(0) instanceof IPointObject) {
            // Reusing a clicked point also makes it the remembered point for later clicks.
            selectedPoint = (IPointObject) objectsSpot.get(0);
            return (IPointObject) objectsSpot.get(0);
        }

        // case 3. this point should be attached to one curve
        // or have 'empty glue' when the clicked object is temporary
        IPointObject point = createPoint(sheet);
        // The temporary check comes before the curve check, so a temporary curve gives a free
        // point instead of one glued to a curve that may disappear.
        if (sheet.getTemporaryObjects().contains(objectsSpot.get(0))) {
            point.setGlue(new EmptyPointGlue());
        } else if (objectsSpot.get(0) instanceof IParametricCurveObject) {
            IParametricCurveObject curve = (IParametricCurveObject) objectsSpot.get(0);
            // t is the curve parameter nearest the logical click, and it fixes where the point
            // sits on the curve.
            double t = curve.toParametric(space.toLogical(this.point));
            point.setGlue(new CurvePointGlue(curve, t));
        } else {
            // An object that is neither a point, nor a curve, nor temporary gives no point at all.
            return null;
        }

        return point;
    }

    /**
     * Muliply object selection procceses by specific rules.
     *
     * @param objectsSpot          List of with several objects under cursor.
     * @param sheet                currently active sheet
     * @return point or null if any problem ocurrs.
     */
    private IPointObject processClickAtMultiplyObjects(List objectsSpot, ISheet sheet) {
        ISpace space = sheet.getRootSpace();

        // case 2. if the last selected point is present in list of objects under selection
        // then select it, do not execute additional step.
        for (Object objSpot : objectsSpot) {
            // equals on each object is used with a possibly null selectedPoint, so on the first
            // call this loop never matches.
            if (objSpot.equals(selectedPoint)) {
                return selectedPoint;
            }
        }

        // case 3.b If we have two parametric curves selected
        // we check their equality: equal curves are resolved with
        // selection dialog. Otherwise create point with
        // attachPoint() call.
        if (objectsSpot.get(0) instanceof IParametricCurveObject &&
                objectsSpot.get(1) instanceof IParametricCurveObject &&
                objectsSpot.size() <= 2) {
            IParametricCurveObject curve1 =
                    (IParametricCurveObject) objectsSpot.get(0);
            IParametricCurveObject curve2 =
                    (IParametricCurveObject) objectsSpot.get(1);

            boolean result = checkEquality(curve1, curve2); // check curves equality
            // Curves that coincide have no single intersection, so the user chooses one of them
            // and it is handled as a one-object click.
            if (result) {
                ICanvasObject clickedObject = (ICanvasObject)
                        ViewHelpers.showSelectionDialog(
                                objectsSpot,
                                objectsSpot.get(0)
                        );
                if (null == clickedObject) {
                    return null;
                }
                return processClickAtSingleObject(
                        Collections.singletonList(clickedObject), sheet
                );
            } else { // curves are different
                IPointObject point = createPoint(sheet);
                // attachPoint gets both curves and the logical click, so the new point is placed
                // using both curves and that click.
                Geom.attachPoint(
                        (IPointObject) point,
                        ((IParametricCurveObject) objectsSpot.get(0)),
                        ((IParametricCurveObject) objectsSpot.get(1)),
                        space.toLogical(this.point)
                );
                return point;
            }
        }

        // case 3.c Otherwise interact with
        // standart selection dialog.
        // If selection dailog canceled than return no result
        ICanvasObject clickedObject = (ICanvasObject)
                ViewHelpers.showSelectionDialog(
                        objectsSpot,
                        objectsSpot.get(0)
                );

        if (null == clickedObject) {
            return null;
        }

        return processClickAtSingleObject(
                Collections.singletonList(clickedObject), sheet
        );
    }

    /**
     * Lines are equal when their tangents are collinear, and arcs when their circles are equal; a
     * line and an arc are never equal. Every other pairing counts as equal, which sends it to the
     * selection dialog.
     */
    private boolean checkEquality(IParametricCurveObject c1, IParametricCurveObject c2) {
        if (c1 instanceof ILineObject && c2 instanceof ILineObject) {

            ILineObject l1 = (ILineObject) c1;
            ILineObject l2 = (ILineObject) c2;

            return Utils.isCollinear(l1.tangent(), l2.tangent());

        } else if (c1 instanceof IArcObject && c2 instanceof IArcObject) {
            // The arcs are cast to ICircleObject, so an IArcObject must also implement
            // ICircleObject or this throws ClassCastException.
            ICircleObject a1 = (ICircleObject) c1;
            ICircleObject a2 = (ICircleObject) c2;

            return Utils.areCirclesEqual(a1, a2);
        } else if (c1 instanceof ILineObject && c2 instanceof IArcObject ||
                c1 instanceof IArcObject && c2 instanceof ILineObject) {
            return false;
        }

        return true;
    }

    /**
     * Initializes current step with its controller.
     *
     * @param controller    building this step.
     */
    public void init(BaseMultistepController controller) {
        // No filter is set here, because getResult and getOrConstructResult build their own filter
        // on every call.
        super.init(controller);
    }
}
