package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.helpers.filters.TypesOrObjectFilter;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.points.EmptyPointGlue;
import rus.sketchpad.model.impl.geom.points.PointObject;
import rus.sketchpad.view.ISpace;

/**
 * Controller for constructions having more then one initial object
 * (like Line By Midperpendiculars etc).
 */
public abstract class AbstractGeomConstructionController extends AbstractGeomController {

    // temporary stored Point in the current moment
    protected PointObject lastPoint;
    // count of filters is equal to the construction points
    private int filterCount;
    // indicates that operation can be completed by blank click
    private boolean armed;
    // operation was cancelled from inside and need to wait while it will be cancelled from outside
    private boolean cancelled;

    protected static final long MULTICLICK_INTERVAL = GuiUtils.MULTICLICK_INTERVAL;

    // in this time span after MouseDown event, MouseUp event will be processed as "multiclick" event

    /**
     * All filters need to consist both IPointObject and IParametricCurveObject
     * to have an ability to generate new points on the selected curves.
     * (because of ambigous rollover in the overlapping cases)
     */
    public AbstractGeomConstructionController(String id, TypesOrObjectFilter[] filters,
                                              String[] titleKeys, String[] cursorKeys, String undoKey) {
        // Every filter must accept both points and parametric curves, so a click on a curve can
        // always be turned into a glued point; a filter lacking either type is rejected at
        // construction time.
        super(id, filters, titleKeys, cursorKeys, undoKey);
        // check that IPointObject and IParametricCurveObject are evaluated
        filterCount = filters.length;
        for (int k = 0; k < filterCount; k++) {
            if (!filters[k].containsClass(IPointObject.class) || !filters[k].containsClass(IParametricCurveObject.class)) {
                throw new IllegalArgumentException(
                        "filters should evalute both IPointObject and IParametricCurveObject");
            }
        }
        armed = false;
        cancelled = false;
        lastPoint = null;
    }

    /**
     * Previews the partial construction after the object at index is found. The last filter is
     * skipped because checkComplete has already finished the construction by then.
     */
    protected void onNextFound(ICanvasObject objects[], Vector2D[] points, BitSet foundTypes, int index) {
        // While not armed, nothing is previewed; execute leaves the controller unarmed when a
        // first object was already supplied.
        if (!armed) { // comes when object was deleted in the current filter
            return;
        }
        if (index < filterCount - 1) {
            // With no logical position, the floating point cannot be placed.
            if (points[index] == null) {
                return;
            }
            // set hidden temporary active point
            lastPoint = (PointObject) createPoint(points[index], null);
            // An empty glue keeps the floating point free, so mouseMoved can move it to the
            // cursor.
            lastPoint.setGlue(new EmptyPointGlue());
            getActiveSheet().addTemporaryObject(lastPoint);

            // create list of consisting objects - last is floating point
            List args = new ArrayList();
            int i;
            for (i = 0; i <= index; i++) {
                // Each found object is cast to IPointObject; this relies on the filters turning
                // curve hits into glued points.
                args.add((IPointObject) foundObjects[i]);
            }
            // The floating point is always the last argument, after the found objects 0..index.
            args.add(lastPoint);

            try {
                // do construction work
                doConstructionWork(args, index);
            } catch (OpCancelledException ex) {
                // will come cancel method from outside    
                cancelled = true;
                // Temporary objects are discarded before operationCancelled runs, so no preview
                // stays on the sheet.
                getActiveSheet().rollbackTemporary();
                operationCancelled();
            }
        }
    }

    /**
     * Called on a click that matches no filter. It arms the controller, then either previews with
     * a floating point or fixes the last point at the click.
     */
    protected void onNextBlank(ICanvasObject objects[], Vector2D[] points, Point p) {
        super.onNextBlank(objects, points, p);
        armed = true;
        // get number of last non-null object
        int lastIndex = 0;
        // Scans from the end for the highest filled slot and stores its position plus one. For
        // example, with slots 0 and 1 filled and slot 2 empty, lastIndex is 2; if no slot is
        // filled, lastIndex stays 0.
        for (int i = foundObjects.length; i > 0; i--) {
            if (foundObjects[i - 1] != null) {
                lastIndex = i;
                break;
            }
        }
        // Fewer slots are filled than filterCount - 1, so the click first becomes a fixed point,
        // and then a new floating point follows the mouse.
        if (lastIndex < filterCount - 1) { // construction only partially found or not found at all
            // create fixed point and check it
            ISpace space = getActiveSheet().getRootSpace();
            // add it in the selection list
            IPointObject fixedPoint = createPoint(space.toLogical(p), null);
            fixedPoint.setGlue(new EmptyPointGlue());
            getActiveSheet().addTemporaryObject(fixedPoint);
            // checkObject may fill the next slot with this point and start a nested preview
            // through onNextFound.
            checkObject(fixedPoint, p);

            // set hidden temporary active point
            lastPoint = (PointObject) createPoint(space.toLogical(p), null);
            lastPoint.setGlue(new EmptyPointGlue());
            getActiveSheet().addTemporaryObject(lastPoint);

            // create list of consisting objects - last is floating point
            List args = new ArrayList();
            int i;
            // The loop runs up to lastIndex inclusive, so it may also add an empty slot;
            // doConstructionWork skips null entries.
            for (i = 0; i <= lastIndex; i++) {
                args.add(foundObjects[i]);
            }
            args.add(lastPoint);

            try {
                // do construction work
                doConstructionWork(args, lastIndex);
            } catch (OpCancelledException ex) {
                // will come cancel method from outside    
                cancelled = true;
                getActiveSheet().rollbackTemporary();
                operationCancelled();
            }

        } else if (lastIndex == filterCount - 1) { // user has clicked on last construction point (waiting for completion)
            ISpace space = getActiveSheet().getRootSpace();
            // add it in the selection list
            getActiveSheet().rollbackTemporary();
            IPointObject fixedPoint = createPoint(space.toLogical(p), null);
            fixedPoint.setGlue(new EmptyPointGlue());
            getActiveSheet().addTemporaryObject(fixedPoint);
            checkObject(fixedPoint, p);
        }
    }

    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        // lastPoint exists only during a preview; it follows the cursor in canvas logical
        // coordinates.
        if (lastPoint != null) {
            Vector2D location = getViewCanvas().getSpace().toLogical(e.getPoint());
            lastPoint.setVector(location);
        }
    }

    // we also need to clear lastPoint
    protected void clear() {
        super.clear();
        lastPoint = null;
    }

    /**
     * Final build: exactly filterCount found objects, with no floating point.
     */
    public void complete(ICanvasObject objects[], Vector2D[] points) {
        // create list of consisting objects 
        List args = new ArrayList();
        for (int i = 0; i < filterCount; i++) {
            args.add(objects[i]);
        }

        // A cancellation here only sets the flag; the caller is expected to cancel from outside.
        try {
            // do construction work
            doConstructionWork(args, filterCount - 1);
        } catch (OpCancelledException ex) {
            // will come cancel method from outside    
            cancelled = true;
        }
    }

    public void execute(ActionControllerEvent evt) {
        super.execute(evt);
        // Without a preselected first object, clicks can start the construction at once; otherwise
        // previews wait for the next blank click.
        if (foundObjects[0] == null) {
            armed = true;
        } else {
            armed = false;
        }
        cancelled = false;

    }

    /**
     * Resets the selection and temporary objects, then adds every argument not yet on the sheet as
     * temporary before calling construct.
     */
    private void doConstructionWork(List args, int lastIndex) throws OpCancelledException {
        ISheet sheet = getActiveSheet();
        // clear selection and temporary active point objects
        if (cancelled) {
            operationCancelled();
            return;
        }
        sheet.getSelection().remove(sheet.getSelection().list());
        sheet.rollbackTemporary();

        for (Iterator k = args.iterator(); k.hasNext();) {
            IPointObject point = (IPointObject) k.next();
            // A null entry is skipped here but still reaches construct.
            if (!sheet.getObjects().contains(point) && point != null) {
                sheet.addTemporaryObject(point);
            }
        }
        construct(args, lastIndex);
    }

    protected abstract void construct(List args, int lastIndex);


    /**
     * Defines operation to be taken in case when construction is cancelled by user.
     */
    public void operationCancelled() {
        // Cleanup order is base cancellation, removal of temporary objects, then clear, which also
        // drops lastPoint.
        super.operationCancelled();
        getActiveSheet().rollbackTemporary();
        clear();
    }

    /** 
     * This class represents exception situation when construction operation
     * was cancelled suddently
     */
    public class OpCancelledException extends Exception {

        public OpCancelledException(String s) {
            super(s);
        }
    }

}
