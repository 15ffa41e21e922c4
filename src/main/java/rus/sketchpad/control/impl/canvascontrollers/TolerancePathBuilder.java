/*
 * Thins a stream of points: a lineTo point closer than tolerance to the last kept point is held
 * only as pending, the newest pending point is kept at flush, and each run of kept points is
 * passed to the subclass through emitPoints.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TolerancePathBuilder implements PathBuilder2 {
    private static final Log log = LogFactory.getLog(TolerancePathBuilder.class);
    protected final GeneralPath path;

    protected transient Point2D pendingStart;
    protected transient Point2D pendingPoint;

    protected final Stack pointStack = new Stack();
    protected final double tolerance;

    public TolerancePathBuilder(double tolerance, GeneralPath path) {
        this.tolerance = tolerance;
        this.path = path;
    }

    public void moveTo(Point2D learnerPoint) {
        // Flushing first ends the previous run; a moveTo with no following lineTo never reaches
        // emitPoints.
        flush();
        pendingStart = learnerPoint;
    }

    /**
     * Example with tolerance 2: moveTo(0,0), lineTo(1,0), lineTo(5,0), lineTo(6,0), then flush
     * emits (0,0), (5,0), (6,0); (1,0) was dropped when (5,0) was kept.
     */
    public void lineTo(Point2D learnerPoint) {
        if (this.pendingStart != null) {
            this.pointStack.push(pendingStart);
            pendingStart = null;
        } else if (pointStack.empty()) {
            throw new IllegalStateException("moveTo should be called before lineTo");
        }

        // points within the tolerance of the last kept point are only held as pending
        Point2D lastPoint = (Point2D) pointStack.peek();
        double distance = lastPoint.distance(learnerPoint);
        if (distance > this.tolerance) {
            pointStack.push(learnerPoint);
            pendingPoint = null;
        } else {
            pendingPoint = learnerPoint;
        }
    }

    public void flush() {
        if (this.pendingPoint != null) {
            pointStack.push(pendingPoint);
            pendingPoint = null;
        }
        if (!pointStack.empty()) {
            // The stack is cleared right after emitPoints returns, so a subclass must copy any
            // points it needs later.
            emitPoints(pointStack);
            pointStack.clear();
        }
    }

    protected abstract void emitPoints(List pointStack);

    public GeneralPath getPath() {
        flush();
        return path;
    }
}
