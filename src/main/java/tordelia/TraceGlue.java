/*
 * Draws a trace by moving a driver point along its curve and recording a snapshot of a pen object
 * at each step. The driver is parent 0 and the pen parent 1; both constructors add them in that
 * order, and getParentType and setParent rely on it. validate locks the sheet hierarchy, steps the
 * driver's curve parameter from minT to maxT, renders the pen at each value, hands the list to the
 * owning trace object, then restores the parameter and unlocks even on failure. Sampling settings
 * and their storage come from the base class.
 */
package tordelia;

import locus.LocusGlue;

import glue.CurveGlue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Glue of trace (aka locus)
 */
public class TraceGlue extends AbstractSampledTrace {

    private static final Log log = LogFactory.getLog(TraceGlue.class);
    /**
     * Must carry a CurveGlue, since validate casts driver.getGlue() to one to drive the parameter.
     */
    private IPointObject driver;
    /**
     * Must be drawn by a LineRenderer; createSnapshot throws UnsupportedOperationException for any
     * other renderer.
     */
    private IGeomObject pen;

    /**
     * Minimal value of parameter to make a slice
     */
    private double minT = -1;

    /**
     * Maximal value of parameter to make a slice
     */
    private double maxT = 1;

    /**
     * If true overwrite pen style
     */
    private boolean overwriteStyle = true;

    public TraceGlue(IPointObject driver, IGeomObject pen) {
        super("trace-glue:trace");
        this.driver = driver;
        this.pen = pen;

        addParent(driver);
        addParent(pen);
    }

    /**
     * The base constructor reads the sampling settings first; the parents are then added in the
     * same 0, 1 order as in the other constructor.
     */
    public TraceGlue(StorageReadNode reader) throws StorageException {
        super(reader, "trace-glue:trace");
        driver = (IPointObject) reader.getChild("driver").getObject();
        pen = (IGeomObject) reader.getChild("pen").getObject();
        minT = reader.getChild("min-t").getDoubleOrDefault(minT);
        maxT = reader.getChild("max-t").getDoubleOrDefault(maxT);
        overwriteStyle = reader.getChild("overwrite-style").getBooleanOrDefault(overwriteStyle);

        addParent(driver);
        addParent(pen);
    }

    public Class getParentType(int index) {
        switch (index) {
            case 0:
                return IPointObject.class;
            case 1:
                return IGeomObject.class;
            default:
                throw new IllegalArgumentException("Index can be 0,1, but got " + index);
        }
    }

    public double getMinT() {
        return minT;
    }

    /**
     * Only notifies listeners; it does not call refreshSamples as the sampling setters do.
     */
    public void setMinT(double minT) {
        this.minT = minT;
        notifyChanged();
    }

    public double getMaxT() {
        return maxT;
    }

    public void setMaxT(double maxT) {
        this.maxT = maxT;
        notifyChanged();
    }

    public IPointObject getDriver() {
        return driver;
    }

    /**
     * Goes through setParent so the parents list, the driver field and the owner stay in step.
     */
    public void setDriver(IPointObject driver) {
        setParent(0, driver);
    }

    public IGeomObject getPen() {
        return pen;
    }

    public void setPen(IGeomObject pen) {
        setParent(1, pen);
    }

    public boolean isOverwriteStyle() {
        return overwriteStyle;
    }

    public void setOverwriteStyle(boolean overwriteStyle) {
        this.overwriteStyle = overwriteStyle;
        notifyChanged();
    }

    /**
     * Calculates slices of pen
     *
     * @param keyhole
     */
    public void validate(InvalidationFlags keyhole) {
        // Runs the base retuning of resolution first. Equal bounds store an empty snapshot list
        // and skip locking altogether; if minT exceeds maxT, the loop below never runs and an
        // empty list is stored.
        super.validate(keyhole);
        TordeLiaObject trace = (TordeLiaObject) getOwner();
        if (minT == maxT) {
            trace.setSnapshots(Collections.<ShapeRenderer>emptyList());
            return;
        }
        ISheet sheet = trace.getOwner().getSheet();
        // The hierarchy stays locked while the driver is moved, and the outer finally makes sure
        // it is unlocked.
        LocusGlue.lockUpHierarchy(sheet);

        try {
            CurveGlue curveGlue = (CurveGlue) driver.getGlue();
            // Saved so the driver goes back to its prior parameter after sampling; the inner
            // finally restores it even if a snapshot throws.
            double printParameter = curveGlue.getParameter();
            try {
                // With the defaults -1 to 1 and 31 start points, step is 2/31, about 0.0645, and
                // the loop visits -1, -0.935, -0.871 and so on up to about 1, giving around 32
                // snapshots.
                double step = (maxT - minT) / getStartPoints();
                List<ShapeRenderer> snaps = new ArrayList(getStartPoints());
                for (double now = minT; now <= maxT; now += step) {
                    curveGlue.setParameter(now);
                    ShapeRenderer snapshot = createSnapshot(pen);
                    snaps.add(snapshot);

                }
                // Reached only when every snapshot succeeded; a failure leaves the trace's
                // previous list in place.
                trace.setSnapshots(snaps);
            } finally {
                curveGlue.setParameter(printParameter);
            }
        } finally {
            LocusGlue.unlockUpHierarchy(sheet);
        }

        // Runs after the driver is back at its saved parameter: every child that ModelHelpers
        // reports for driver and pen, among all objects under the root frame, gets an isValid call
        // at that restored state.
        List objects = ModelHelpers.allObjects(sheet.getRootFrame());
        for (ICanvasObject kid : (List<ICanvasObject>) ModelHelpers.getChildren(driver, objects, false, false))
            kid.isValid();
        for (ICanvasObject kid : (List<ICanvasObject>) ModelHelpers.getChildren(pen, objects, false, false))
            kid.isValid();

    }

    private ShapeRenderer createSnapshot(IGeomObject pen) {
        // Search for specific pen
        ObjectRenderer renderer = pen.getFactory().getRenderer(pen);
        if (renderer instanceof LineRenderer) {
            LineRenderer lineRenderer = (LineRenderer) renderer;
            TordeLiaObject trace = (TordeLiaObject) getOwner();

            Rectangle2D frameBounds = trace.getOwner().getSpace().getFrame();
            CanvasStyle style;
            // With overwriteStyle and a CurveStyle pen, the trace's own style object is shared by
            // every snapshot. With overwriteStyle and any other pen style, a clone of the pen
            // style takes the trace's palette color. Without overwriteStyle, a plain clone of the
            // pen style is used.
            if (overwriteStyle) {
                CurveStyle traceStyle = (CurveStyle) trace.getStyle();
                if (pen.getStyle() instanceof CurveStyle) {
                    style = traceStyle;
                } else {
                    style = copyStyle(pen);
                    style.setPaletteColor(traceStyle.getPaletteColor());
                }
            } else style = copyStyle(pen);
            return lineRenderer.renderSnapshot(pen, style, frameBounds);
        } else {
            throw new UnsupportedOperationException("Not implemented yet:" + pen);
        }
    }

    private CanvasStyle copyStyle(IGeomObject pen) {
        // Calls isValid on the pen before cloning; because the result is a clone, setPaletteColor
        // in createSnapshot leaves the pen's own style untouched.
        pen.isValid();
        return pen.getStyle().clone();
    }


    /**
     * True when either parent is the object itself or strictly depends on it, so dependence passes
     * through both driver and pen.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return driver == object || driver.doesStrictlyDependOn(object)
                || pen == object || pen.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(driver);
        visitor.visit(pen);
    }

    public boolean isParentsValid() {
        return driver.isValid();
    }

    /**
     * Remembers the old parent before replacing it, then re-reads both fields from the parents
     * list so they match it, and finally tells the owning trace object which parent was swapped.
     * The owner must be a TordeLiaObject.
     */
    public void setParent(int index, ICanvasObject canvasObject) throws SubstituteException {
        ICanvasObject oldParent = getParents().get(index);
        super.replaceParent(index, canvasObject);
        driver = (IPointObject) getParents().get(0);
        pen = (IGeomObject) getParents().get(1);
        ((TordeLiaObject) getOwner()).parentReplaced(oldParent, canvasObject);
    }

    /**
     * Parents are written as object references after the base sampling settings; the keys match
     * the storage constructor.
     */
    public void save(StorageWriteNode writer) throws StorageException {
        super.save(writer);
        writer.createChild("driver").put(driver);
        writer.createChild("pen").put(pen);
        writer.createChild("min-t").setDouble(minT);
        writer.createChild("max-t").setDouble(maxT);
        writer.createChild("overwrite-style").setBoolean(overwriteStyle);
    }

    /**
     * Only the driver is reported as a movement parent; the pen is left out.
     */
    public List getMovementParents(ICanvasObject sketchObject2D) {
        return Collections.singletonList(driver);
    }

    public void setParent(int i, Object object) throws SubstituteException {
        setParent(i, ((ICanvasObject) object));
    }
}
