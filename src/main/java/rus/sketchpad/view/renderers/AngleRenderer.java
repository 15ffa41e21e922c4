package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import angles.AngleObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.styles.AngleStyle;

/**
 * Renderer for angles
 *
 */
public class AngleRenderer extends BaseRenderer {
    // ------------------------------------------------------ Paint methods

    public void paint(ISheet sheet, ICanvasObject canvasObject, Graphics2D graphics, PaintContext paintContext, BoundsContext boundsContext) {
        // The cast targets the concrete AngleObject, unlike getBounds, which needs only
        // IAngleObject; any other object type fails here with ClassCastException.
        AngleObject angle = (AngleObject) canvasObject;

        AngleStyle style = (AngleStyle) canvasObject.getStyle();
        ISpace space = angle.getOwner().getSpace();
        AngleType at = style.getAngleType();

        // Sets the stroke before dispatch; the helpers set it again after each applyStyle call,
        // before they draw outlines.
        applyLineType(style.getLineType(), graphics);

        if (at == AngleType.ARC) {
            paintArc(angle, style, space, graphics, paintContext);
        } else if (at == AngleType.RIGHT) {
            paintRightAngle(angle, style, space, graphics, paintContext);
        } else {
            // Any other AngleType value, null included, reaches this branch, because both checks
            // are identity comparisons.
            throw new IllegalArgumentException("Can't recognize AngleType:" + at);
        }
    }

    /**
     * THICK gets the flat-cap thick stroke directly, and every other line type goes through
     * RenderUtils.applyStroke.
     */
    protected static void applyLineType(LineType lt, Graphics2D graphics) {
        if (lt == LineType.THICK) {
            graphics.setStroke(RenderUtils.FLAT_THICK_STROKE);
        } else {
            RenderUtils.applyStroke(lt, graphics);
        }
    }

    @Override
    public Rectangle2D getBounds(ICanvasObject canvasObject, ISheet sheet, BoundsContext boundsContext) {
        IAngleObject angle = (IAngleObject) canvasObject;

        // Bounds are computed in screen space, so the model center is converted first and the
        // radii are used as screen distances.
        Point2D center = canvasObject.getOwner().getSpace().toScreen(angle.getCenter());

        // Radius one step past the outermost drawn arc, which sits at inner + (count - 1) * step;
        // inner 20, step 4, count 3 gives 32 here against a drawn 28.
        final double arcsRadius = angle.getInnerRadius() + angle.getArcsStep() * angle.getArcsCount();
        final double filledRadius = angle.getFillingOuterRadius();
        // Each radius counts only when its mode is on; an angle that is neither simple nor filled
        // gets 0.
        final double maxRadius = Math.max(angle.isSimple() ? arcsRadius : 0.0, angle.isFilled() ? filledRadius : 0.0);
        final double offset = maxRadius + 6.0;

        // The square reaches 2 * offset on every side of the center; for maxRadius 32, offset is
        // 38 and the square is 152 px wide. That is enough for the right-angle marker's corner,
        // which lies up to radius * sqrt(2) from the center.
        return new Rectangle2D.Double(center.getX() - 2.0 * offset, center.getY() - 2.0 * offset, 4.0 * offset, 4.0 * offset);
    }

    /**
     * The fill goes first so the outline arcs are drawn over it.
     */
    private void paintArc(AngleObject angle, AngleStyle style, ISpace space, Graphics2D graphics, PaintContext paintContext) {
        if (angle.isFilled()) {
            paintFilledArc(angle, style, space, graphics, paintContext);
        }
        if (angle.isSimple()) {
            paintArcOutline(angle, space, paintContext, style, graphics);
        }
    }

    /**
     * Draws count open arcs whose radii start at the inner radius and grow by the arc step, all
     * sharing the angle's start and extent.
     */
    private void paintArcOutline(AngleObject angle, ISpace space, PaintContext paintContext, AngleStyle style, Graphics2D graphics) {
        Arc2D arc2d = new Arc2D.Double(Arc2D.OPEN);

        int count = angle.getArcsCount();
        double radiusStep = angle.getArcsStep();
        double radius = angle.getInnerRadius();
        // Arc2D takes degrees, while the model gives radians.
        double aStart = Math.toDegrees(angle.getStart());
        double aExtent = Math.toDegrees(angle.getExtent());

        Point2D center = space.toScreen(angle.getCenter());
        applyStyle(paintContext, style, graphics);
        applyLineType(style.getLineType(), graphics);
        for (int i = 0; i < count; i++) {
            // Each arc's frame is the bounding square of its circle; with radius 20, step 4 and i
            // = 2, r is 28 and the frame is (cx - 28, cy - 28, 56, 56).
            arc2d.setArc((center.getX() - radius - i * radiusStep), (center.getY() - radius - i * radiusStep), 2 * (radius + i * radiusStep), 2 * (radius + i * radiusStep), aStart, aExtent, Arc2D.OPEN);
            graphics.draw(arc2d);
        }

        // The selection shows as one arc 2 px inside the innermost arc and one 2 px outside the
        // outermost; both are skipped while tracing.
        if (paintContext.isSelected() && !paintContext.isTracing()) {
            applySelectionStyle(paintContext, style, graphics);

            arc2d.setArc((center.getX() - radius + 2), (center.getY() - radius + 2), 2 * (radius - 2), 2 * (radius - 2), aStart, aExtent, Arc2D.OPEN);
            graphics.draw(arc2d);

            arc2d.setArc((center.getX() - radius - (count - 1) * radiusStep - 2), (center.getY() - radius - (count - 1) * radiusStep - 2), 2 * (radius + (count - 1) * radiusStep + 2), 2 * (radius + (count - 1) * radiusStep + 2), aStart, aExtent, Arc2D.OPEN);
            graphics.draw(arc2d);
        }
    }

    /**
     * Fills the ring sector between the filling inner and outer radii, then draws its two curved
     * edges.
     */
    private void paintFilledArc(AngleObject angle, AngleStyle style, ISpace space, Graphics2D graphics, PaintContext paintContext) {
        Point2D c = space.toScreen(angle.getCenter());
        double innerRadius = angle.getFillingInnerRadius();
        double outerRadius = angle.getFillingOuterRadius();
        double start = Math.toDegrees(angle.getStart());
        double extent = Math.toDegrees(angle.getExtent());

        Arc2D inner = new Arc2D.Double(c.getX() - innerRadius, c.getY() - innerRadius, 2 * innerRadius, 2 * innerRadius, start, extent, Arc2D.PIE);
        Arc2D outer = new Arc2D.Double(c.getX() - outerRadius, c.getY() - outerRadius, 2 * outerRadius, 2 * outerRadius, start, extent, Arc2D.PIE);

        Area arcArea = new Area(inner);
        Area sector = new Area(outer);
        // The inner pie is subtracted from the outer pie, leaving only the band between them;
        // inner 10 and outer 30 leave a band 20 px thick.
        sector.subtract(arcArea);

        applyStyle(paintContext, style, graphics);
        // The filling color is set after applyStyle so it is the color in effect for the fill.
        graphics.setColor(paintContext.resolveColor(style.getFillingColor()));
        graphics.fill(sector);

        applyLineType(style.getLineType(), graphics);

        // OPEN arcs draw only the curves, not the two radii back to the center that a PIE shape
        // would add.
        inner.setArcType(Arc2D.OPEN);
        outer.setArcType(Arc2D.OPEN);
        graphics.draw(inner);
        graphics.draw(outer);

        if (!paintContext.isSelected() || paintContext.isTracing()) {
            return;
        }

        applySelectionStyle(paintContext, style, graphics);
        {
            // The same Arc2D objects are reused, keeping their start, extent and OPEN type; the
            // outer frame grows by 2 px and the inner frame shrinks by 2 px.
            outer.setFrame(
                    c.getX() - outerRadius - 2,
                    c.getY() - outerRadius - 2,
                    2 * (outerRadius + 2),
                    2 * (outerRadius + 2)
            );

            inner.setFrame(
                    c.getX() - innerRadius + 2,
                    c.getY() - innerRadius + 2,
                    2 * (innerRadius - 2),
                    2 * (innerRadius - 2)
            );

            graphics.draw(inner);
            graphics.draw(outer);
        }
    }

    /**
     * The right-angle style uses the start and end rays directly, not the extent, and builds its
     * marker from their unit vectors.
     */
    private void paintRightAngle(AngleObject angle, AngleStyle style, ISpace space, Graphics2D graphics, PaintContext paintContext) {
        Vector2D c = angle.getCenter();
        double start = angle.getStart();
        double end = angle.getEnd();

        Point2D center = space.toScreen(c);
        double radius = angle.getInnerRadius();

        // The filled band is painted before applyStyle, and paintFilledSector sets its own color.
        if (angle.isFilled()) {
            paintFilledSector(angle, style, space, graphics, center, start, end, paintContext);
        }

        applyStyle(paintContext, style, graphics);

        applyLineType(style.getLineType(), graphics);

        if (angle.isSimple()) {
            drawRightAngleMarker(graphics, center, radius, start, end);
        }

        if (!paintContext.isSelected() || paintContext.isTracing()) {
            return;
        }

        applySelectionStyle(paintContext, style, graphics);

        // Selection draws two more markers, 2 px inside and 2 px outside the plain marker's
        // radius.
        drawRightAngleMarker(graphics, center, radius - 2, start, end);
        drawRightAngleMarker(graphics, center, radius + 2, start, end);
    }

    /**
     * Fills the band between two nested markers: one at the filling inner radius and one at the
     * filling outer radius.
     */
    private void paintFilledSector(AngleObject angle, AngleStyle style, ISpace space, Graphics2D graphics, Point2D center, double start, double end, PaintContext paintContext) {
        double cx = center.getX();
        double cy = center.getY();
        double ir = angle.getFillingInnerRadius();
        double or = angle.getFillingOuterRadius();

        // Capacity 7 covers the six vertices plus the close.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 7);
        path.moveTo(
                (float) (cx + ir * Math.cos(start)),
                (float) (cy - ir * Math.sin(start))
        );
        path.lineTo(
                (float) (cx + or * Math.cos(start)),
                (float) (cy - or * Math.sin(start))
        );
        // Outer corner at or * (u_start + u_end); with start 0, end pi/2 and or 10, it lands at
        // (cx + 10, cy - 10).
        path.lineTo(
                (float) (cx + or * (Math.cos(start) + Math.cos(end))),
                (float) (cy - or * (Math.sin(start) + Math.sin(end)))
        );
        path.lineTo(
                (float) (cx + or * Math.cos(end)),
                (float) (cy - or * Math.sin(end))
        );
        path.lineTo(
                (float) (cx + ir * Math.cos(end)),
                (float) (cy - ir * Math.sin(end))
        );
        // The path runs out along the start ray, around the outer marker, in along the end ray and
        // back around the inner marker. Closing it outlines the L-shaped band.
        path.lineTo(
                (float) (cx + ir * (Math.cos(start) + Math.cos(end))),
                (float) (cy - ir * (Math.sin(start) + Math.sin(end)))
        );
        path.closePath();

        // Unlike paintFilledArc, this resolves the color through resolveFillColor.
        graphics.setColor(paintContext.resolveFillColor(style.getFillingColor()));
        graphics.fill(new Area(path));
        if (!paintContext.isSelected() || paintContext.isTracing()) {
            return;
        }

        // These selection markers hug the band's edges, in addition to the ones paintRightAngle
        // draws around the inner radius.
        applySelectionStyle(paintContext, style, graphics);
        drawRightAngleMarker(graphics, center, ir - 2, start, end);
        drawRightAngleMarker(graphics, center, or + 2, start, end);
    }


    /**
     * Draws two sides of a parallelogram. One runs from the point at radius on the start ray to
     * the corner, the other from the point on the end ray to the corner. The corner is center +
     * radius * (u_start + u_end), so the shape is a square only when the rays are perpendicular.
     * With center (100,100), r 10, start 0 and end pi/2, the lines run (110,100)-(110,90) and
     * (100,90)-(110,90).
     */
    private void drawRightAngleMarker(Graphics2D graphics, Point2D center, double radius, double start, double end) {
        Line2D.Double line2D = new Line2D.Double();

        double x1;
        double y1;
        x1 = center.getX() + radius * Math.cos(start);
        y1 = center.getY() - radius * Math.sin(start);
        double x2;
        double y2;
        x2 = center.getX() + radius * Math.cos(end);
        y2 = center.getY() - radius * Math.sin(end);
        double x3;
        double y3;
        x3 = center.getX() + radius * (Math.cos(start) + Math.cos(end));
        y3 = center.getY() - radius * (Math.sin(start) + Math.sin(end));

        line2D.setLine(x1, y1, x3, y3);
        graphics.draw(line2D);
        line2D.setLine(x2, y2, x3, y3);
        graphics.draw(line2D);
    }
}
