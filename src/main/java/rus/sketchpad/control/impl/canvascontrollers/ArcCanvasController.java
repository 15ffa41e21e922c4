/*
 * Tests whether a circle or arc lies near a cursor point or crosses a selection rectangle, working
 * in logical coordinates with angles in radians. A smart object's visible part comes from its
 * smart range. For the rectangle test the bounds of a circle's range are scaled by 2π; the point
 * test maps the range ends to points and back to angles. The rectangle test cuts the circle, at
 * its crossings with the rectangle, into sections that alternate inside and outside. It reports a
 * hit when an inside section overlaps the arc's angle span.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import circle.ArcObject;
import circle.CircleFactory;
import circle.CircleObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ISmartable;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ViewCanvas;

public class ArcCanvasController extends AbstractCanvasController {
    private static final double two_Pi = 6.283185307179586;

    private static final double[] EMPTY_ANGLES = new double[0];

    public static final ProximityDistance PROXIMITY_FAR =
            new ProximityDistance(Double.MAX_VALUE, 2);

    public ArcCanvasController(CircleFactory factory, ICanvasObject object) {
        super(factory, object);
    }

    @Override
    public boolean hitTestRect(ISheet activeSheet, ViewCanvas canvas, Rectangle2D selectionRectLogical) {

        IArcObject arc = (IArcObject) object;

        Vector2D c = arc.getCenter();
        double r = arc.getRadius();

        double alpha, beta;

        if (arc instanceof CircleObject) {
            CircleObject circle = (CircleObject) arc;

            if (!circle.isSmart()) { // Optimization for non-smart circles
                return circleIntersectsRect(c, r, selectionRectLogical);
            }

            Range smartRange = circle.getSmartRange(activeSheet);
            // Range bounds are fractions of a full turn: a range from 0.25 to 0.5 gives alpha π/2
            // and beta π.
            alpha = two_Pi * smartRange.getLower();
            beta = two_Pi * smartRange.getUpper();

        } else if (arc instanceof ArcObject) {
            alpha = arc.getAngleStart();
            beta = arc.getAngleEnd();

            // A wrapping arc is unwrapped so that alpha is below beta: start 5.5 and end 0.5
            // become about -0.78 and 0.5.
            if (alpha > beta)
                alpha -= two_Pi;

        } else throw new UnsupportedOperationException("Attempted to check if the rectangle intersects" +
                " with the unknown type of arc.");

        return arcIntersectsRect(c, r, alpha, beta, selectionRectLogical);
    }

    @Override
    public ProximityDistance hitTest(ISheet activeSheet, ViewCanvas canvas, Vector2D cursorPositionLogical) {

        IArcObject arc = (IArcObject) object;

        Vector2D c = arc.getCenter();
        double r = arc.getRadius();

        double loa = arc.getAngleStart(); // Logical open angle
        double lca = arc.getAngleEnd(); // Logical close angle

        if (object instanceof ISmartable) {
            ISmartable smartable = (ISmartable) object;

            if (smartable.isSmart()) {
                Range smartRange = smartable.getSmartRange(activeSheet);

                double lo = smartRange.getLower();
                double lc = smartRange.getUpper();

                // The range ends become points on the object and then angles around the centre, so
                // the point test follows only the visible part.
                loa = arc.toCoordinate(lo).diff(c).phi();
                lca = arc.toCoordinate(lc).diff(c).phi();

            }
        }

        final Vector2D nearestPointLogical = GeometryHelper.nearestPointOnArc(c, r, loa, lca, cursorPositionLogical);

        // The distance stays in logical units; the base class's screen-point hitTest rescales it.
        return new ProximityDistance(cursorPositionLogical.distance(nearestPointLogical), 2);
    }

    public int getProximityClass() {
        return 2;
    }

    /// Circle-rect all hits methods.

    /**
     * Circle rectangular all hits.
     *
     * @param c   Centre of the circle.
     * @param r   Radius of the circle.
     * @param rct Rectangle.
     * @return Sorted angles of the intersections of the circle and the rectangle,
     * followed by the first angle plus 2pi. Empty if there are no intersections.
     */
    protected double[] computeArcAngles(Vector2D c, double r, Rectangle2D rct) {
        List hits = GeometryHelper.circleRectHits(c, r, rct);

        if (hits.isEmpty()) return EMPTY_ANGLES;

        // One extra slot holds the wrap-around entry. Hits at angles 3 and 1 give [1, 3, 1 + 2π],
        // whose adjacent pairs together cover the whole circle.
        double[] angles = new double[hits.size() + 1];
        int j = 0;
        Iterator iterator = hits.iterator();
        while (iterator.hasNext()) {
            Vector2D p = (Vector2D) iterator.next();
            double phi = p.diff(c).phi();
            angles[j++] = phi;
        }
        /// Sorts all but the last
        Arrays.sort(angles, 0, angles.length - 1);

        angles[j] = angles[0] + two_Pi; // j == angles.length-1 ==> angles[j] - last element

        return angles;
    }

    /// Check methods.

    private boolean circleIntersectsRect(Vector2D c, double r, Rectangle2D rct) {

        // Shifting to the centre and dividing by r turns the circle into the unit circle.
        double x_1 = (rct.getMinX() - c.x) / r;
        double x_2 = (rct.getMaxX() - c.x) / r;

        double y_1 = (rct.getMinY() - c.y) / r;
        double y_2 = (rct.getMaxY() - c.y) / r;

        // If all four corners lie strictly inside the circle, the rectangle sits inside without
        // meeting the outline, so the result is false.
        if (!(x_1 * x_1 + y_1 * y_1 < 1 &&
                x_2 * x_2 + y_2 * y_2 < 1 &&
                x_1 * x_1 + y_2 * y_2 < 1 &&
                x_2 * x_2 + y_1 * y_1 < 1)) {

            // Clamping 0 into each interval gives the rectangle point nearest the centre, and the
            // rectangle reaches the circle when that point is within distance 1. For centre at the
            // origin, r 10, x from 5 to 20 and y from -1 to 1, the nearest point is (0.5, 0);
            // since 0.25 ≤ 1, the result is true.
            double projected_left = x_1 > 0 ? x_1 : (x_2 < 0 ? x_2 : 0);
            double projected_bottom = y_1 > 0 ? y_1 : (y_2 < 0 ? y_2 : 0);

            return projected_left * projected_left + projected_bottom * projected_bottom <= 1;
        }

        return false;
    }

    private boolean pointInCircleRect(Vector2D c, double r, double phi, Rectangle2D rct) {
        final double x = c.x + r * Math.cos(phi);
        final double y = c.y + r * Math.sin(phi);
        return rct.contains(x, y);
    }

    private boolean angleRangeOverlaps(double alpha, double beta, double gamma, double delta) {

        // Moves the arc span by whole turns so that alpha ≤ gamma < alpha + 2π.
        int shift = (int) Math.floor((gamma - alpha) / two_Pi);

        alpha += shift * two_Pi;
        beta += shift * two_Pi;

        // With gamma at or after alpha, the first product is at most zero when the section starts
        // no later than beta. The second test catches a section that reaches the next turn of the
        // arc, at alpha + 2π.
        if ((delta - alpha) * (gamma - beta) <= 0)
            return true;
        else return ((delta - (alpha + two_Pi)) * (gamma - (beta + two_Pi)) <= 0);
    }

    /**
     * With no crossings the circle is a single section from 0 to 2π, so the answer rests on
     * whether the circle point at angle π lies in the rectangle.
     */
    private boolean arcIntersectsRect(Vector2D c, double r, double alpha, double beta, Rectangle2D rct) {
        /// Arc correctness check. After it we may assume that alpha (pivot) is always less than beta (close angle).
        while (alpha > beta) beta += two_Pi;

        // Boundaries respecting angles.
        double[] lph = computeArcAngles(c, r, rct); // lph - logical phi, logical as returned in input coordinates

        // If there are no intersections, the whole circle is treated as a single section
        if (0 == lph.length)
            lph = new double[]{0, two_Pi};

        // Sections alternate between inside and outside the rectangle
        boolean at_pivot_loop = pointInCircleRect(c, r, (lph[0] + lph[1]) / 2, rct);

        // The first section's midpoint sets whether it is inside, and each later section flips
        // that state. Only an inside section that overlaps the arc span returns true.
        for (int i = 0; i < lph.length - 1; i++) {

            if (angleRangeOverlaps(alpha, beta, lph[i], lph[i + 1])) {
                if (at_pivot_loop)
                    return true;
            }

            at_pivot_loop = !at_pivot_loop;
        }

        return false;
    }

}
