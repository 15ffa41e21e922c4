/*
 * Collects points for polyline subpaths and writes each one into a GeneralPath when the next
 * moveTo or getPath flushes it. Points sit on a stack and are popped, so each subpath is written
 * from its last point back to its first. Subpaths of up to three points become straight segments.
 * Longer ones become cubic curves whose control points are offset along neighbouring point
 * differences, scaled by smoothness divided by three.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Stack;

public class PathBuilder implements PathBuilder2 {
    private final GeneralPath path;
    /**
     * The start set by moveTo, pushed only when a lineTo follows; a moveTo with no lineTo adds
     * nothing.
     */
    private Point2D lastPoint;
    private final Stack pointStack = new Stack();
    private final double smoothness;

    public PathBuilder(GeneralPath path, double smoothness) {
        this.path = path;
        this.smoothness = smoothness;
    }

    public void moveTo(Point2D logical) {
        flush();
        this.lastPoint = logical;
    }

    public void lineTo(Point2D logical) {
        if (null != lastPoint) {
            pointStack.push(lastPoint);
            lastPoint = null;
        }
        pointStack.push(logical);
    }

    public void flush() {
        if (!pointStack.empty()) {
            Point2D st = (Point2D) pointStack.pop();
            path.moveTo((float) st.getX(), (float) st.getY());
            // moveTo(A), lineTo(B), lineTo(C) stacks A, B, C; flush moves to C, then draws lines
            // to B and A.
            if (pointStack.size() < 3) {
                while (!pointStack.empty()) {
                    Point2D e = (Point2D) pointStack.pop();
                    path.lineTo((float) e.getX(), (float) e.getY());
                }
            } else if (pointStack.size() != 2) {
                // With A, B, C, D pushed, the path moves to D, curves to B with controls D plus s
                // times (C − D) and B minus s times (A − C), then draws a line to A.
                double s = smoothness / 3;
                Point2D p = st;
                Point2D pp = st;
                st = (Point2D) pointStack.pop();
                Point2D c = (Point2D) pointStack.pop();
                Point2D n = (Point2D) pointStack.pop();
                do {
                    double dx = st.getX() - p.getX();
                    double dy = st.getY() - p.getY();
                    double ddx;
                    double ddy;
                    if (null != n) {
                        ddx = n.getX() - st.getX();
                        ddy = n.getY() - st.getY();
                    } else {
                        ddx = c.getX() - st.getX();
                        ddy = c.getY() - st.getY();
                    }
                    path.curveTo((float) (pp.getX() + dx * s),
                            (float) (pp.getY() + dy * s),
                            (float) (c.getX() - ddx * s),
                            (float) (c.getY() - ddy * s),
                            (float) c.getX(), (float) c.getY());
                    if (pointStack.isEmpty()) {
                        if (null != n) {
                            // When the stack runs out with one point left over, that point is
                            // joined by a straight line.
                            path.lineTo((float) n.getX(), (float) n.getY());
                        }
                        break;
                    } else {
                        p = st;
                        pp = c;
                        st = n;
                        c = (Point2D) pointStack.pop();
                        if (pointStack.isEmpty()) {
                            n = null;
                        } else {
                            n = (Point2D) pointStack.pop();
                        }
                    }
                } while (true);
            }
            // Leaves the stack empty for the next subpath.
            pointStack.clear();
        }
    }

    public GeneralPath getPath() {
        // Pending points are written first; the returned path is the one given to the constructor.
        flush();
        return path;
    }
}
