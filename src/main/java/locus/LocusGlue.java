/*
 * Builds the locus traced by a pen point while a driver point sweeps its parameter from minT to
 * maxT, and hands the curve to the owning LocusObject. The parent list is kept in the order driver
 * (index 0), then pen (index 1). The two fields mirror that list and are re-read from it whenever
 * setParent replaces an entry. validate either rasterizes a CurveDriver built from both points,
 * or, when safeEval is set, moves the driver's CurveGlue parameter itself for each sample and
 * reads back the pen. In that second mode change events are locked on every frame of the sheet,
 * and the parameter is restored afterwards.
 */
package locus;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import glue.CurveGlue;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.rasterizing.CurveFactory;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.Rasterizer;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;

public class LocusGlue extends PlotBase implements IMovableGlue {
    private static final Log log = LogFactory.getLog(LocusGlue.class);

    /**
     * The point whose parameter is swept and the only movement parent; in the safeEval path its
     * glue must be a CurveGlue, otherwise the cast in validate throws and the catch clears the
     * curve.
     */
    private IPointObject driver;
    private IPointObject pen;

    /**
     * Parameter range swept by validate, by default -1 to 1; the storage constructor falls back to
     * these same values when a child holds no number, and each setter calls invalidate so the next
     * validate rasterizes again.
     */
    private double minT = -1;
    private double maxT = 1;

    private boolean safeEval = false;

    /**
     * The order of the addParent calls fixes the parent indexes that getParentType and setParent
     * rely on: driver is 0, pen is 1.
     */
    public LocusGlue(IPointObject driver, IPointObject pen) {
        super("locus-glue:locus");
        addParent(driver);
        addParent(pen);
        this.driver = driver;
        this.pen = pen;
    }

    public LocusGlue(StorageReadNode node) throws StorageException {
        super(node, "locus-glue:locus");
        driver = (IPointObject) node.getChild("driver").getObject();
        pen = (IPointObject) node.getChild("pen").getObject();

        minT = node.getChild("min-t").getDoubleOrDefault(minT);
        maxT = node.getChild("max-t").getDoubleOrDefault(maxT);
        safeEval = node.getChild("safe-eval").getBooleanOrDefault(safeEval);

        // Parents are added only after both fields are read, in the same driver-then-pen order as
        // the other constructor.
        addParent(driver);
        addParent(pen);
    }

    public String name() {
        return "Locus";
    }

    public IPointObject getDriver() {
        return driver;
    }

    /**
     * Goes through setParent so the field is re-read from the parent list and the owner is told
     * which parent was replaced.
     */
    public void setDriver(IPointObject object) {
        setParent(0, object);
    }

    public IPointObject getPen() {
        return pen;
    }

    /**
     * Any index below 2 is typed as a point; larger indexes throw.
     */
    public Class getParentType(int index) {
        if (index < 2)
            return IPointObject.class;
        throw new IllegalArgumentException("Index can be just 0,1 but got " + index);
    }

    public double getMinT() {
        return minT;
    }

    public void setMinT(double minT) {
        this.minT = minT;
        invalidate();
    }

    public double getMaxT() {
        return maxT;
    }

    public void setMaxT(double maxT) {
        this.maxT = maxT;
        invalidate();
    }

    public boolean isSafeEval() {
        return safeEval;
    }

    public void setSafeEval(boolean safeEval) {
        this.safeEval = safeEval;
        invalidate();
    }

    @Override
    public void validate(InvalidationFlags lastChangeFlags) {
        super.validate(lastChangeFlags);
        LocusObject owner = (LocusObject) getOwner();
        try {
            // The bounds span the whole double range, so unlike the function plot this locus is
            // not clipped to a frame.
            Rasterizer rasterizer = CurveFactory.create(-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, getResolution(), getMinStep(), getMaxPoints(), getMaxDeviation(), true, isAdaptiveGrid());
            Locus locus;
            // Default path: the whole range is added as one segment and the CurveDriver built from
            // the two points is sampled over it.
            if (!safeEval) {
                CurveDriver curveDriver = new CurveDriver(driver, pen);
                rasterizer.addSegment(minT, maxT);
                locus = rasterizer.rasterize(curveDriver, getStartPoints());
            } else {
                ISheet sheet = owner.getOwner().getSheet();

                // Locks change events on every frame of the sheet; the unlock sits in a finally,
                // so a failure while sampling never leaves frames locked.
                lockUpHierarchy(sheet);
                try {
                    final CurveGlue curveGlue = (CurveGlue) driver.getGlue();
                    // Keeps the driver's current parameter so the inner finally can put the driver
                    // back after sampling has moved it across the whole range.
                    double parameter = curveGlue.getParameter();
                    try {

                        ParametricCurve parametricCurve = new ParametricCurve() {
                            public Type type() {
                                return Type.GENERAL;
                            }

                            // Each sample sets the driver's parameter to t and takes the pen's
                            // vector, relying on the pen reflecting that new parameter.
                            public Vector2D vector(double t) {
                                curveGlue.setParameter(t);
                                return pen.getVector();
                            }
                        };

                        rasterizer.addSegment(minT, maxT);
                        locus = rasterizer.rasterize(parametricCurve, getStartPoints());
                    } finally {
                        curveGlue.setParameter(parameter);
                    }
                } finally {
                    unlockUpHierarchy(sheet);
                }
                // After unlocking, isValid is called on every object that depends on the driver or
                // the pen; the returned booleans are not used.
                List roots = ModelHelpers.allObjects(sheet.getRootFrame());

                List driverChildren = ModelHelpers.getChildren(driver, roots, false, false);
                for (ICanvasObject child : (List<ICanvasObject>) driverChildren) {
                    child.isValid();
                }

                List penChildren = ModelHelpers.getChildren(pen, roots, false, false);
                for (ICanvasObject penChild : (List<ICanvasObject>) penChildren) {
                    penChild.isValid();
                }
            }

            // A rasterizer error still lets the partial locus reach the owner, but the owner is
            // marked invalid and a warning is shown.
            Exception error = rasterizer.getError();
            if (error != null) {
                owner.markInvalid();
                ErrorReporter.showWarning(error.getMessage(), true, true, "too-many-nodes");
            }

            owner.setCurve(locus);
        } catch (Throwable t) {
            owner.setCurve(null);
            owner.markInvalid();
            ErrorReporter.showError(t.getMessage(), true);
        }
    }

    /**
     * Walks from the object's owner up the owner chain, locking each frame; the do-while
     * dereferences the first owner before any null check, so the object must be owned by a frame.
     */
    public static void lockUpHierarchy(ICanvasObject object) {
        IFrameObject frame = (IFrameObject) object.getOwner();
        do {
            frame.lockObjectChangedEvents();
            frame = (IFrameObject) frame.getOwner();
        } while (frame != null);
    }

    /**
     * Mirror of lockUpHierarchy(ICanvasObject), unlocking the same chain of frames.
     */
    public static void unlockUpHierarchy(ICanvasObject object) {
        IFrameObject frame = (IFrameObject) object.getOwner();
        do {
            frame.unlockObjectChangedEvents();
            frame = (IFrameObject) frame.getOwner();
        } while (frame != null);
    }

    /**
     * Locks every frame returned by descendantsFrames for the sheet's root frame; validate pairs
     * it with the unlock below.
     */
    public static void lockUpHierarchy(ISheet sheet) {
        List frames = ModelHelpers.descendantsFrames(sheet.getRootFrame());
        for (Object frame1 : frames) {
            IFrameObject frame = (IFrameObject) frame1;
            frame.lockObjectChangedEvents();
        }
    }

    public static void unlockUpHierarchy(ISheet sheet) {
        List frames = ModelHelpers.descendantsFrames(sheet.getRootFrame());
        for (Object frame1 : frames) {
            IFrameObject frame = (IFrameObject) frame1;
            frame.unlockObjectChangedEvents();
        }
    }

    /**
     * Only the driver's validity is checked here; the pen is not consulted.
     */
    public boolean isParentsValid() {
        return driver.isValid();
    }

    /**
     * True when the object is one of the two points or something either point strictly depends on.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return driver == object || driver.doesStrictlyDependOn(object)
                || pen == object || pen.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(driver);
        visitor.visit(pen);
    }

    /**
     * The locus cannot be dragged: movement passed to it is always absorbed as a zero offset.
     */
    public Vector2D transferMovement(int index, Vector2D offset) {
        return Vector2D.ZERO;
    }

    public Vector2D move(Vector2D offset) {
        return Vector2D.ZERO;
    }

    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException {
        // The old parent is captured before replacement so the owner can be told which object was
        // swapped out.
        ICanvasObject oldParent = getParents().get(index);
        super.setParentAt(index, parent);
        // Both fields are re-read from the parent list so they stay in step with it whichever
        // index changed.
        driver = (IPointObject) getParents().get(0);
        pen = (IPointObject) getParents().get(1);

        ((LocusObject) getOwner()).parentReplaced(oldParent, parent);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("driver").put(driver);
        node.createChild("pen").put(pen);
        node.createChild("min-t").setDouble(minT);
        node.createChild("max-t").setDouble(maxT);
        node.createChild("safe-eval").setBoolean(safeEval);
    }

    /**
     * Only the driver is reported as a movement parent; the pen is left out.
     */
    @Override
    public List getMovementParents(ICanvasObject object) {
        return Collections.singletonList(driver);
    }

    @Override
    public void setParent(int i, Object o) throws SubstituteException {
        setParent(i, (ICanvasObject) o);
    }

}
