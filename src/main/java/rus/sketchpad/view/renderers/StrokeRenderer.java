/*
 * Draws a decorative stroke as a series of small shapes placed along a parametric curve. The
 * stroke variant turns the curve, space, origin, stroke length, step and count into stroke points.
 * Each point's shape is drawn in a local frame, moved to the point's screen position and rotated
 * by its phase. computeStrokeArea repeats the same generation to build a union area for bounds.
 * Both paths share computeSegmentTransform, which resets and returns one static AffineTransform.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.impl.decorative.stroke.DecorativeStroke;
import rus.sketchpad.model.impl.decorative.stroke.StrokeVariant;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Paints decorative stroke
 *
 */
public class StrokeRenderer extends BaseRenderer {
    /**
     * Shared scratch transform: every computeSegmentTransform call resets it and returns this same
     * instance, so each caller must use the result before the next call.
     */
    private static final AffineTransform TEMP_TRANSFORM = new AffineTransform();

    // ------------------------------------------------------ Paint methods

    public void paint(ISheet sheet, ICanvasObject canvasObject, Graphics2D graphics, PaintContext paintContext, BoundsContext boundsContext) {
        DecorativeStroke stroke = (DecorativeStroke) canvasObject;
        IParametricCurveObject curve = stroke.getDecoratedCurve();
        StrokeVariant variant = stroke.getStrokeVariant();
        CurveStyle style = (CurveStyle) stroke.getStyle();

        ISpace space = stroke.getOwner().getSpace();

        // Points are regenerated on every paint, not cached.
        StrokeVariant.StrokePoint[] points = variant.generateStroke(
                curve,
                space,
                stroke.getOriginLocation(),
                stroke.getStrokeLength(),
                stroke.getStep(),
                stroke.getStrokesCount()
        );

        for (StrokeVariant.StrokePoint point : points) {
            paintStrokeSegment(curve, point, graphics, paintContext, style, space);
        }
    }

    private void paintStrokeSegment(IParametricCurveObject curve, StrokeVariant.StrokePoint point, Graphics2D graphics, PaintContext paintContext, CurveStyle style, ISpace space) {
        AffineTransform pointTransform = computeSegmentTransform(curve, point, space);

        AffineTransform xform = graphics.getTransform();

        // preConcatenate makes the result xform * pointTransform, so shape coordinates go through
        // the point's frame first, then through the existing screen transform. This also changes
        // the shared TEMP_TRANSFORM, which the next computeSegmentTransform call resets.
        pointTransform.preConcatenate(xform);
        graphics.setTransform(pointTransform);

        try {
            // The previous color is put back after the draw, and the saved transform is restored
            // in finally even if drawing fails.
            Color color = graphics.getColor();

            applyStyle(paintContext, style, graphics);
            graphics.setColor(paintContext.resolveColor(style.getColor()));
            graphics.draw(point.shape);
            graphics.setColor(color);
        } finally {
            graphics.setTransform(xform);
        }
    }

    private static AffineTransform computeSegmentTransform(IParametricCurveObject curve, StrokeVariant.StrokePoint point, ISpace space) {
        // point.position is turned into a model coordinate on the curve, then into screen space.
        Point2D position = space.toScreen(curve.toCoordinate(point.position));
        TEMP_TRANSFORM.setToIdentity();
        TEMP_TRANSFORM.translate(position.getX(), position.getY());
        // Screen y points down, so the phase is negated. A phase of pi/2 rotates by -pi/2 and maps
        // the shape's local x axis to screen up.
        TEMP_TRANSFORM.rotate(-point.phase);
        return TEMP_TRANSFORM;
    }

    // ------------------------------------------------------ Bounds methods

    @Override
    public Rectangle2D getBounds(ICanvasObject canvasObject, ISheet sheet, BoundsContext boundsContext) {
        return computeStrokeArea((DecorativeStroke) canvasObject).getBounds2D();
    }

    public static Area computeStrokeArea(DecorativeStroke stroke) {
        IParametricCurveObject curve = stroke.getDecoratedCurve();
        StrokeVariant variant = stroke.getStrokeVariant();
        ISpace space = stroke.getOwner().getSpace();

        StrokeVariant.StrokePoint[] points = variant.generateStroke(
                curve,
                space,
                stroke.getOriginLocation(),
                stroke.getStrokeLength(),
                stroke.getStep(),
                stroke.getStrokesCount()
        );

        Area area = new Area();

        for (StrokeVariant.StrokePoint point : points) {
            AffineTransform segmentTransform = computeSegmentTransform(curve, point, space);

            // Each shape's local bounds are grown by the point's length on every side before being
            // transformed and added to the union.
            Area segmentArea = new Area(GeometryHelper.inflate(point.shape.getBounds2D(), point.length));
            area.add(segmentArea.createTransformedArea(segmentTransform));
        }

        return area;
    }
}
