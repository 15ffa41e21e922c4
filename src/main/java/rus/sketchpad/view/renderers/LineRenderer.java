/*
 * Draws line objects as straight segments cut out of their parametric line. A parameter range is
 * found where the line, running from its start point along its tangent, crosses the space frame.
 * That range is combined with the object's own lower and upper bounds, and for smart non-segment
 * lines it is combined again with the sheet's smart range. A null range at any step means nothing
 * is visible. The same steps feed three paths: createRenderer builds a logical-coordinate
 * ShapeRenderer snapshot, draw paints straight to the screen with a selection outline, and
 * getBounds returns padded screen bounds.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.RenderSnapshot;
import rus.sketchpad.view.SnapshotRenderer;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Line renderer.
 */
public class LineRenderer extends BaseRenderer implements SnapshotRenderer {
    public static final double SQRT_2 = Math.sqrt(2.0);


    /**
     * Reused by drawLineSegment and drawOffsetLine on every draw, so its value only holds within
     * one call and the renderer instance keeps state between calls.
     */
    protected final Line2D lineShape = new Line2D.Double(0, 0, 0, 0);


    public RenderSnapshot createRenderer(ILineObject p, CanvasStyle style, Rectangle2D affectedRect) {
        final CurveStyle cs = (CurveStyle) style;
        final Vector2D orig = p.getOrigin();
        final Vector2D t = p.tangent();
        // A tangent shorter than 1.0E-10 gives no direction, so an empty snapshot is returned
        // instead of clipping.
        if (t.labs() < 1.0E-10) {
            return EmptySnapshot.EMPTY;
        } else {
            final ISpace space = p.getOwner().getSpace();
            final Range screenClip = GeometryHelper.rayRectRange(space.getFrame(), orig, t);
            if (screenClip == null) {
                return EmptySnapshot.EMPTY;
            }
            final Range curveClipRange = screenClip.union(p.getRangeLower(), p
                .getRangeUpper());
            if (curveClipRange == null) {
                return EmptySnapshot.EMPTY;
            }
            // Here the smart range is taken from the owner's sheet, while draw uses the sheet
            // passed to it.
            final Range range = p.isSmart() && p.getLineVariant() != LineVariant.SEGMENT
                ? p.getSmartRange(p.getOwner().getSheet()).union(curveClipRange)
                : curveClipRange;
            if (range == null) {
                return EmptySnapshot.EMPTY;
            }
            final Vector2D lower = p.toCoordinate(range.getLower());
            final Vector2D upper = p.toCoordinate(range.getUpper());
            // Endpoints stay in logical coordinates; the snapshot maps them to the screen with the
            // space transform when it draws.
            return new ShapeRenderer(new Line2D.Double(lower.x, lower.y, upper.x, upper.y), cs);
        }
    }

    public void draw(ISheet sheet, ILineObject p, Graphics2D g, PaintContext ctx, BoundsContext boundsContext) {
        final CurveStyle style = (CurveStyle) p.getStyle();

        final Vector2D t = p.tangent();
        final Vector2D orig = p.toCoordinate(0.0);

        // A degenerate tangent skips everything and draws nothing.
        if (t.labs() >= 1E-10) { // строим фиктивную линию

            final ISpace space = p.getOwner().getSpace();

            final Range rectClip = GeometryHelper.rayRectRange(space.getFrame(), orig, t);
            if (rectClip == null)
                return;
            final Range screenClipRange = rectClip.union(p.getRangeLower(), p.getRangeUpper());
            if (screenClipRange == null)
                // full clipped, return
                return;

            //  reduce range to smart-line range if line has such
            final Range range;
            if (p.isSmart() && p.getLineVariant() != LineVariant.SEGMENT) {
                // A null result means the smart range and the visible range do not overlap, so
                // nothing is drawn.
                range = p.getSmartRange(sheet).union(screenClipRange);
                if (range == null)
                    return;
            } else {
                range = screenClipRange;
            }

            drawLineSegment(g, p, style, space, ctx, range);
        }

    }

    /**
     * Converts both range ends to screen points and draws only when the padded screen bounds meet
     * the paint clip; the clip test uses the same bounds that getBounds reports.
     */
    private void drawLineSegment(Graphics2D g, ILineObject p, CurveStyle style, ISpace space, PaintContext ctx, Range range) {
        final Point2D lower = space.toScreen(p.toCoordinate(range.getLower()));
        final Point2D upper = space.toScreen(p.toCoordinate(range.getUpper()));
        lineShape.setLine(lower, upper);
        Rectangle2D bounds = computeScreenBounds(p, space, range);
        if (bounds.intersects(ctx.getClipRect())) {
            applyStyle(ctx, style, g);
            g.draw(lineShape);

            if (ctx.isSelected() && !ctx.isTracing()) {
                // selection is drawn as two lines offset by 2 pixels on both sides
                double dX = lower.getX() - upper.getX();
                double dY = lower.getY() - upper.getY();
                final double length = Math.sqrt(dX * dX + dY * dY);
                // Normalizes the endpoint difference to length 2. With lower (0,0) and upper
                // (10,0), this gives dX -2 and dY 0, so the calls below offset by (0,2) and
                // (0,-2), drawing parallels 2 pixels on each side of the line.
                dX = 2.0 * dX / length;
                dY = 2.0 * dY / length;
                applySelectionStyle(ctx, style, g);
                drawOffsetLine(g, lower, upper, dY, -dX);
                drawOffsetLine(g, lower, upper, -dY, dX);
            }
        }
    }

    /**
     * Shifts both endpoints by the same vector (dX, dY), overwriting lineShape, so the main line
     * must already be drawn.
     */
    private void drawOffsetLine(Graphics2D g, Point2D p, Point2D p2, double dX, double dY) {
        lineShape.setLine(p.getX() + dX, p.getY() + dY, p2.getX() + dX, p2.getY() + dY);
        g.draw(lineShape);
    }

    /*
     * Вычисляет габаритные размеры линии в экранной системе координат.
     */

    public Rectangle2D getBounds(ILineObject p, ISheet sheet, BoundsContext context) {
        final Vector2D t = p.tangent();
        // This test is for an exact zero tangent, while draw and createRenderer treat any length
        // under 1.0E-10 as empty.
        if (t.x == 0.0 && t.y == 0.0) { // пустой рисунок
            return RenderUtils.EMPTY_BOUNDS;
        } else {
            final ISpace space = p.getOwner().getSpace();
            final Vector2D curPoint = p.toCoordinate(0.0);

            final Range screenClip = GeometryHelper.rayRectRange(space.getFrame(), curPoint, t);
            if (screenClip == null)
                return RenderUtils.EMPTY_BOUNDS;

            final Range clipRange = screenClip.union(new Range(p.getRangeLower(), p.getRangeUpper()));
            if (clipRange == null)
                // full clipped, return
                return RenderUtils.EMPTY_BOUNDS;

            //  reduce range to smart-line range if line has such
            if (!p.isSmart() || p.getLineVariant() == LineVariant.SEGMENT) {
                // Plain lines and segments are bounded by the visible range alone.
                return computeScreenBounds(p, space, clipRange);
            }

            Range range = p.getSmartRange(sheet).union(clipRange);
            if (range == null)
                return RenderUtils.EMPTY_BOUNDS;
            else
                return computeScreenBounds(p, space, range);
        }
    }

    /**
     * Compute bounds for given line and parameter range.
     *
     * @param p     line
     * @param space space
     * @param range range
     * @return bounds.
     */
    private static Rectangle2D computeScreenBounds(ILineObject p, ISpace space, Range range) {
        // The two screen endpoints form the diagonal: (10,20) and (30,5) give x from 10 to 30 and
        // y from 5 to 20, before the margin call below.
        final Point2D lower = space.toScreen(p.toCoordinate(range.getLower()));
        final Point2D upper = space.toScreen(p.toCoordinate(range.getUpper()));

        Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, 0, 0);
        bounds.setFrameFromDiagonal(lower.getX(), lower.getY(), upper.getX(), upper.getY());
        // make margins
        GeometryHelper.inflate(bounds, 8.0);
        return bounds;
    }

    /**
     * Casts, so a non-line object fails with ClassCastException.
     */
    @Override
    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext context) {
        return getBounds((ILineObject) object, sheet, context);
    }

    public void draw(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext ctx,
                     BoundsContext boundsContext) {
        draw(sheet, (ILineObject) object, g, ctx, boundsContext);
    }

    public RenderSnapshot createRenderer(ICanvasObject object, CanvasStyle style, Rectangle2D affectedRect) {
        return createRenderer((ILineObject) object, style, affectedRect);
    }
}
