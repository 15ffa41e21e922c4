/*
 * Models a full circle whose parameter runs once round it as angle / 2π, using the center and
 * radius kept by the arc base. A smart circle is drawn only in part. getSmartRange gathers the
 * valid, visible points and labels tied to the circle and sorts their angles. It then finds the
 * widest empty gap between neighbours and returns the rest of the circle, widened by a
 * screen-based margin, as a parameter range. The smart, beautiful-smart and smart-extent settings
 * are saved with the circle, and each setter invalidates it.
 */
package circle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import richtext.RichText;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * The circle
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/geom/circles/CircleObject.xml")
public class CircleObject extends ArcBase implements ICircleObject {
    private boolean smart = false;
    private boolean beautifulSmart = false;
    /**
     * Sets the size of the margin added on each side of the drawn part of a smart circle; it
     * defaults to 1.0 when not stored.
     */
    private double smartExtent = 1.0;

    public CircleObject(CircleFactory factory, String id, CurveStyle style, CanvasView modelRestriction, Vector2D center, double radius) {
        super(factory, CircleFactory.CIRCLE_TYPE_ID, CircleFactory.CIRCLE_NAME, id, RichText.EMPTY, style, modelRestriction, center, radius);
    }

    /**
     * The "smart" child must be present in storage, while the other two settings fall back to
     * false and 1.0 when absent.
     */
    public CircleObject(CircleFactory circleFactory, StorageReadNode child) throws StorageException {
        super(circleFactory, CircleFactory.CIRCLE_TYPE_ID, CircleFactory.CIRCLE_NAME, child);
        smart = child.getChild("smart").getBoolean();
        beautifulSmart = child.getChild("beautiful-smart").getBooleanOrDefault(false);
        smartExtent = child.getChild("smart-extent").getDoubleOrDefault(1.0);
    }

    /**
     * Accepts any parameter, unlike the 0..1 check of the arc base.
     */
    public boolean isParameterValid(double param) {
        return true;
    }

    public double getAngleStart() {
        return 0.0;
    }

    public double getAngleEnd() {
        return 2 * Math.PI;
    }

    public double getAngleExtent() {
        return 2 * Math.PI;
    }

    /**
     * A smart circle is drawn over a partial range, so its parameter is not treated as wrapping.
     */
    public boolean doesParameterWrap() {
        return !isSmart();
    }

    public double toParametric(Vector2D vector) {
        return toAngle(vector) / (2 * Math.PI);
    }

    public boolean contains(Vector2D target) {
        validate();
        // A point counts as on the circle only if its distance from the center is within 1e-10 of
        // the radius. The tolerance is absolute and does not scale with the radius.
        return Math.abs(target.distance(center) - radius) < 1e-10;
    }

    public Vector2D[] roots(Vector2D v1, Vector2D v2) {
        // Goes through the getters so the circle is validated before the line hits are computed.
        double radius = getRadius();
        Vector2D center = getCenter();
        return GeometryHelper.lineCircleHits(center.x, center.y, radius, v1.x, v1.y, v2.x, v2.y);
    }

    public boolean isSmart() {
        return smart;
    }

    public boolean isBeautifulSmart() {
        return beautifulSmart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
        invalidate();
    }

    public void setBeautifulSmart(boolean beautifulSmart) {
        this.beautifulSmart = beautifulSmart;
        invalidate();
    }

    public double getSmartExtent() {
        return smartExtent;
    }

    public void setSmartExtent(double smartExtent) {
        this.smartExtent = smartExtent;
        invalidate();
    }

    /**
     * Collects the objects that decide where a smart circle is drawn. First come the SMART
     * dependencies of its tracker that are valid, visible under the sheet's show-hidden setting,
     * and are points or labels. Then come the parent points that lie on the circle. A point found
     * both ways is listed twice, which only adds a zero-width gap.
     */
    private List collectSmartPoints(ISheet sheet) {
        List smartPoints = new ArrayList();
        boolean showHidden = sheet.getSettings().isShowHidden();
        for (Object o : getDependencyTracker().getDependencies(DependencyType.SMART)) {
            DependencyTracker tracker = (DependencyTracker) o;
            DependencyTrackable trackable = tracker.getImpersonatedObject();
            if (trackable instanceof ICanvasObject) {
                ICanvasObject canvasObject = (ICanvasObject) trackable;
                if (canvasObject.isValid() && canvasObject.getVisibility().isActuallyVisible(showHidden) && (canvasObject instanceof IPointObject || canvasObject instanceof ILabelObject)) {
                    smartPoints.add(canvasObject);
                }
            } else {
                throw new UnsupportedOperationException(trackable + " is a smart dependency of the circle, but it's not ICanvasObject!");
            }
        }
        for (Object o : getParents()) {
            ICanvasObject canvasObject = (ICanvasObject) o;
            if (canvasObject.isValid() && canvasObject.getVisibility().isActuallyVisible(showHidden) && canvasObject instanceof IPointObject) {
                IPointObject point = (IPointObject) canvasObject;
                if (contains(point.getVector())) {
                    smartPoints.add(point);
                }
            }
        }
        return smartPoints;
    }

    private double[] smartAngles(ISheet sheet) {
        List smartPoints = collectSmartPoints(sheet);
        // Makes one slot more than there are points and fills it with Double.MAX_VALUE, so it
        // sorts last and is then overwritten.
        double[] consideredAngles = new double[smartPoints.size() + 1];
        Arrays.fill(consideredAngles, Double.MAX_VALUE);
        int idx = 0;
        for (Object o : smartPoints) {
            ICanvasObject canvasObject = (ICanvasObject) o;
            if (canvasObject instanceof IPointObject) {
                Vector2D point = ((IPointObject) canvasObject).getVector();
                consideredAngles[idx] = toAngle(point);
            }
            if (canvasObject instanceof ILabelObject) {
                Vector2D label = ((ILabelObject) canvasObject).getOrigin();
                consideredAngles[idx] = toAngle(label);
            }
            ++idx;
        }
        Arrays.sort(consideredAngles);
        // Repeats the smallest angle one turn later so the gap from the last angle round to the
        // first is measured too. For example, angles 1.0, 2.0 and 3.0 give 1.0, 2.0, 3.0, 1.0 +
        // 2π.
        consideredAngles[consideredAngles.length - 1] = consideredAngles[0] + 2 * Math.PI;
        return consideredAngles;
    }

    public Range getSmartRange(ISheet sheet) {
        double[] consideredAngles = smartAngles(sheet);
        double start = 2 * Math.PI, end = 0;
        double maxVisibleRange = -Double.MAX_VALUE;
        double secondRange = -Double.MAX_VALUE;
        // Scans the gaps between neighbours, keeping the widest with its bounds in start and end,
        // plus the second widest. For 1.0, 2.0, 3.0 and about 7.283 the gaps are 1, 1 and 4.283,
        // so the widest runs from 3.0 to 7.283 and the second is 1. With no points the array holds
        // only Double.MAX_VALUE and the loop does not run. maxVisibleRange then stays at
        // -Double.MAX_VALUE, so the whole circle is drawn.
        for (int i = 0, consideredAnglesLength = consideredAngles.length - 1; i < consideredAnglesLength; i++) {
            double diff = consideredAngles[i + 1] - consideredAngles[i];
            if (diff > maxVisibleRange) {
                secondRange = maxVisibleRange;
                maxVisibleRange = diff;
                end = consideredAngles[i + 1];
                start = consideredAngles[i];
            } else if (diff > secondRange) {
                secondRange = diff;
            }
        }

        ScreenSize ratios = getOwner().getSpace().scaleToScreen(radius + 0.1, radius + 0.1);
        // The margin is smartExtent divided by the larger of the two ratios that scaleToScreen
        // returns for radius + 0.1.
        double margin = smartExtent / Math.max(ratios.width, ratios.height);

        // With beautifulSmart, the margin grows when the widest gap beats the second widest by
        // less than π/(2n), where n is the number of gaps. The length check keeps n above zero.
        if (consideredAngles.length > 1 && maxVisibleRange - secondRange < Math.PI / (2 * (double) (consideredAngles.length - 1)) && beautifulSmart) {
            double rangeDiff = maxVisibleRange - secondRange;
            double anglePart = Math.PI / (2 * (double) (consideredAngles.length - 1));
            double arctan = Math.atan(rangeDiff / anglePart);
            double difference = maxVisibleRange - 2 * margin;
            // coeff is 1/2 when the two widest gaps are equal, which raises the margin to half the
            // widest gap. It falls to 0 as their difference reaches π/(2n), since atan(1) is π/4.
            double coeff = (1 - arctan / (Math.PI / 4)) / 2;
            margin += difference * coeff;
        }

        // If the margins on the two sides would overlap, the gap vanishes and the whole circle is
        // drawn.
        if (maxVisibleRange < 2 * margin) {
            // whole circle, kept just below 2*PI
            start = 0.0;
            end = 6.283185307079586;
        } else {
            // the drawn arc runs from the end of the largest gap to its start
            double visibleStart = end - margin;
            double visibleEnd = start + margin;
            start = GeometryHelper.normalizeAngle(visibleStart);
            end = GeometryHelper.normalizeAngle(visibleEnd);
        }
        // Start after end means the arc crosses angle 0, so start is moved one turn back after
        // normalising.
        start = GeometryHelper.normalizeAngle(start);
        end = GeometryHelper.normalizeAngle(end);
        if (start > end) {
            start -= 2 * Math.PI;
        }
        // Angles are divided by 2π to match the circle's parameter; start is negative when the arc
        // crosses angle 0.
        return new Range(start / (2 * Math.PI), end / (2 * Math.PI));
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        // Writes the same child names that the storage constructor reads, after the base fields.
        node.createChild("smart").setBoolean(smart);
        node.createChild("beautiful-smart").setBoolean(beautifulSmart);
        node.createChild("smart-extent").setDouble(smartExtent);
    }
}
