/*
 * Hit-tests an angle mark on the canvas. intersectsArea checks a selection rectangle against a
 * sector at two radii: the outermost arc radius and the outer filling radius. For the right-angle
 * style that sector is a parallelogram drawn from the vertex instead of a pie slice. proximityAt
 * keeps the smaller of the distance to the filling and the distance to the arcs. Radii are
 * converted by ModelHelpers.maxToLogical in the controller's space, directions are radian angles
 * around the vertex, and appendArc builds the right-angle outline for both paths.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import angles.AngleComponentFactory;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.AngleStyle;

/**
 * Контроллер углов.
 */
public class AngleController extends AbstractCanvasController {
    private static final Log log = LogFactory.getLog(AngleController.class);

    /**
     * The largest possible distance. It is the starting value in proximityAt and the result for a
     * miss.
     */
    public static final ProximityDistance OUTSIDE_PROXIMITY = new ProximityDistance(
        Double.MAX_VALUE,
        3
    );

    /**
     * Distance zero reports a point lying inside the filling.
     */
    public static final ProximityDistance INSIDE_PROXIMITY = new ProximityDistance(
        0.0,
        3
    );

    /**
     * Базовый конструктор.
     *
     * @param factory фабрика
     * @param object  объект
     */
    public AngleController(final AngleComponentFactory factory, final IAngleObject object) {
        super(factory, object);
    }

    @Override
    public boolean intersectsArea(ISheet context, ViewCanvas canvas, Rectangle2D intersectRect) {
        IAngleObject angle = (IAngleObject) this.object;
        ISpace view = this.getSpace();
        AngleStyle angleStyle = (AngleStyle) angle.getStyle();
        Vector2D top = angle.getCenter();
        // Start, extent and end are normalized before being turned into shapes.
        double start = GeometryHelper.normalizeAngle(angle.getStart());
        double extent = GeometryHelper.normalizeAngle(angle.getExtent());
        double end = GeometryHelper.normalizeAngle(angle.getEnd());
        // дуги проверяются по внешней из них
        if (angle.isSimple()) {
            // Only the outermost of the cnt arcs matters for a rectangle test. With inner radius
            // 10, step 4 and 3 arcs, the sector radius is 10 + 2 * 4 = 18 logical units.
            int cnt = angle.getArcsCount();
            double rStep = ModelHelpers.maxToLogical(view, angle.getArcsStep());
            double rStart = ModelHelpers.maxToLogical(view, angle.getInnerRadius()) + (cnt - 1) * rStep;
            if (this.intersectsSector(angleStyle, top, rStart, start, extent, end, intersectRect)) {
                return true;
            }
        }
        // A filled angle is also tested at its outer filling radius, so either shape alone is
        // enough for a hit.
        if (angle.isFilled()) {
            double rEnd = ModelHelpers.maxToLogical(view, angle.getFillingOuterRadius());
            if (this.intersectsSector(angleStyle, top, rEnd, start, extent, end, intersectRect)) {
                return true;
            }
        }
        return false;
    }

    private boolean intersectsSector(
        AngleStyle angleStyle,
        final Vector2D top,
        double r, double start, double extent, double end,
        Rectangle2D intersectRect
    ) {
        if (angleStyle.getAngleType() == AngleType.RIGHT) {
            // The outline runs from the vertex to the start-ray point, the far corner and the
            // end-ray point, then closes back to the vertex. This forms a parallelogram with two
            // sides of length r along the rays.
            GeneralPath shape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            shape.moveTo((float) top.x, (float) top.y);
            appendArc(shape, top, r, start, end);
            shape.closePath();
            return shape.intersects(intersectRect);
        } else {
            // Arc2D takes degrees and sweeps opposite to angles plotted as (cos, sin) in the same
            // coordinates, so the radian start and extent are converted and negated.
            Arc2D.Double shape = new Arc2D.Double(
                top.x - r, top.y - r,
                2.0 * r, 2.0 * r,
                -Math.toDegrees(start), -Math.toDegrees(extent),
                Arc2D.PIE
            );
            return shape.intersects(intersectRect);
        }
    }

    /**
     * Appends three corners of a right-angle mark of size r: the point on the start ray, the
     * opposite corner reached by adding both unit vectors, and the point on the end ray. The
     * caller supplies the first point and any closing. For start 0 and end π/2 around the origin
     * with r 10, the corners are (10,0), (10,10) and (0,10).
     */
    private static void appendArc(
        GeneralPath shape,
        final Vector2D top,
        double r,
        double start, double end
    ) {
        shape.lineTo(
            (float) (top.x + r * Math.cos(start)),
            (float) (top.y + r * Math.sin(start))
        );
        shape.lineTo(
            (float) (top.x + r * (Math.cos(start) + Math.cos(end))),
            (float) (top.y + r * (Math.sin(start) + Math.sin(end)))
        );
        shape.lineTo(
            (float) (top.x + r * Math.cos(end)),
            (float) (top.y + r * Math.sin(end))
        );
    }

    @Override
    public ProximityDistance proximityAt(ISheet context, ViewCanvas canvas, Vector2D mousePoint) {
        IAngleObject triangle = (IAngleObject) this.object;
        boolean rightAngle = ((AngleStyle) triangle.getStyle()).getAngleType() == AngleType.RIGHT;
        // Starting from the miss value means an angle that is neither filled nor simple is
        // reported as outside.
        ProximityDistance mouseDistance = OUTSIDE_PROXIMITY;
        // заливка учитывается, только если она включена
        if (triangle.isFilled()) {
            ProximityDistance nextDistance = this.distanceToFilling(
                triangle,
                rightAngle,
                mousePoint
            );
            mouseDistance = ProximityDistance.min(nextDistance, mouseDistance);
        }
        // дуги учитываются только у простого угла
        if (triangle.isSimple()) {
            ProximityDistance nextDistance = this.distanceToArcs(
                triangle,
                rightAngle,
                mousePoint
            );
            mouseDistance = ProximityDistance.min(nextDistance, mouseDistance);
        }
        return mouseDistance;
    }

    /**
     * For the ordinary style, measures the distance from the point to the nearest of the
     * concentric arcs. For the right-angle style, it measures to the two outer sides of the mark,
     * and only at the inner radius.
     */
    protected ProximityDistance distanceToArcs(final IAngleObject angle, boolean rightAngle, Vector2D mousePoint) {
        final ISpace view = this.getSpace();
        Vector2D top = angle.getCenter();
        double rStart = ModelHelpers.maxToLogical(view, angle.getInnerRadius());
        double start = angle.getStart();
        double end = angle.getEnd();
        if (!rightAngle) {
            // расстояние до ближайшей дуги
            double rStep = ModelHelpers.maxToLogical(view, angle.getArcsStep());
            int cnt = angle.getArcsCount();
            // With zero arcs the loop does not run and the maximum value is returned.
            double mouseMinimum = Double.MAX_VALUE;
            for (int i = 0; i < cnt; i++) {
                double distanceToArc = GeometryHelper.distanceToArc(
                    top,
                    rStart + i * rStep,
                    start, end,
                    mousePoint
                );
                if (distanceToArc < mouseMinimum) {
                    mouseMinimum = distanceToArc;
                }
            }
            return new ProximityDistance(mouseMinimum, 3);
        } else {
            // a1 and b1 lie on the start and end rays at the inner radius, and a2 is the corner
            // opposite the vertex. The mark's visible sides are a1 to a2 and b1 to a2.
            Vector2D a1 = new Vector2D(
                top.x + rStart * Math.cos(start),
                top.y + rStart * Math.sin(start)
            );
            Vector2D b1 = new Vector2D(
                top.x + rStart * Math.cos(end),
                top.y + rStart * Math.sin(end)
            );
            Vector2D a2 = new Vector2D(
                top.x + rStart * (Math.cos(end) + Math.cos(start)),
                top.y + rStart * (Math.sin(end) + Math.sin(start))
            );
            double distanceToArc = Math.min(
                GeometryHelper.distanceToSegment(mousePoint, a1, a2),
                GeometryHelper.distanceToSegment(mousePoint, b1, a2)
            );
            return new ProximityDistance(distanceToArc, 3);
        }
    }

    /**
     * Reports only inside (0) or outside (maximum), never a graded distance.
     */
    protected ProximityDistance distanceToFilling(final IAngleObject angle, boolean rightAngle, final Vector2D mousePoint) {
        final Vector2D top = angle.getCenter();
        final ISpace view = this.getSpace();
        double rStart = ModelHelpers.maxToLogical(view, angle.getFillingInnerRadius());
        double rEnd = ModelHelpers.maxToLogical(view, angle.getFillingOuterRadius());
        double start = GeometryHelper.normalizeAngle(angle.getStart());
        double end = angle.getEnd();
        double extent = angle.getExtent();
        // The point is first tested against the angular span: its direction from the vertex,
        // measured from the normalized start, must not exceed the extent.
        Vector2D mouse = mousePoint.diff(top);
        double distance = mouse.abs();
        if (GeometryHelper.normalizeAngle(mouse.phi() - start) <= extent) {
            // точка лежит внутри углового сектора
            if (rightAngle) {
                // проверяем попадание в заливку прямого угла
                GeneralPath sector = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                // The filling is the band between the outer mark at rEnd and the inner mark at
                // rStart. The path starts on the start ray at rStart, runs through the three outer
                // corners, returns to the end ray at rStart and passes the inner corner before
                // closing.
                sector.moveTo(
                    (float) (top.x + rStart * Math.cos(start)),
                    (float) (top.y + rStart * Math.sin(start))
                );
                appendArc(sector, top, rEnd, start, end);
                sector.lineTo(
                    (float) (top.x + rStart * Math.cos(end)),
                    (float) (top.y + rStart * Math.sin(end))
                );
                sector.lineTo(
                    (float) (top.x + rStart * (Math.cos(start) + Math.cos(end))),
                    (float) (top.y + rStart * (Math.sin(start) + Math.sin(end)))
                );
                sector.closePath();

                if (sector.contains(mousePoint.getX(), mousePoint.getY())) {
                    return INSIDE_PROXIMITY;
                }else{
                    return OUTSIDE_PROXIMITY;
                }
            } else {
                // проверяем попадание в кольцо заливки
                if (distance >= rStart && distance <= rEnd) {
                    return INSIDE_PROXIMITY;
                }else{
                    return OUTSIDE_PROXIMITY;
                }
            }
        } else {
            return OUTSIDE_PROXIMITY;
        }
    }

    /**
     * Matches the class carried by this controller's proximity values.
     */
    public int getProximityClass() {
        return 3;
    }
}
