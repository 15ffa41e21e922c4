/*
 * Measures and paints a slider component, horizontal or vertical: a track, major and minor ticks
 * with optional numeric labels, and a triangular thumb at the current value. computeSize estimates
 * a preferred size from the tick counts and a reference label size. paintSlider fills the
 * background and clips to the border's inner rectangle. It then hands off to the painter for the
 * slider's orientation, restores the clip and draws the border decoration. Bounds are the border's
 * full outline inflated by 1 px. The static TICK_FORMAT is shared by every label and is configured
 * once in the static initializer.
 */
package rus.sketchpad.view.renderers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.SliderObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Renders slider component
 *
 */
public class SliderRenderer implements ObjectRenderer {
    private static final Log log = LogFactory.getLog(SliderRenderer.class);

    /**
     * Track line is 2 px wide with butt ends, so it stops exactly at its end points.
     */
    private static final Stroke TRACK_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    /**
     * The # pattern prints no leading or trailing zeros and at most four fraction digits.
     */
    private static final DecimalFormat TICK_FORMAT = new DecimalFormat("########.####");
    /**
     * The thumb is an equilateral triangle of side 10 centered on the track point. The apex lies
     * 10/sqrt(3) (about 5.77 px) from it and the base 5/sqrt(3) (about 2.89 px) on the other side.
     */
    private static final double SQRT3 = Math.sqrt(3);

    static {
        ObjectFormatters.configure(TICK_FORMAT);
    }

    // ------------------------------------------------------ Size methods

    public static Dimension computeSize(SliderObject slider) {
        final ComponentStyle style = (ComponentStyle) slider.getStyle();

        final double min = slider.getMinValue();
        final double max = slider.getMaxValue();
        final double majorTick = slider.getMajorTicksSize();
        final double minorTick = slider.getMinorTicksSize();

        final boolean paintMajorTicks = slider.isPaintMajorTicks();
        final boolean paintMinorTicks = slider.isPaintMinorTicks();
        final boolean paintTicksLabels = slider.isPaintTicksLabels();

        final boolean isHorizontal = slider.isHorizontal();

        // The size of "0000" in the style's font serves as the reference tick-label size.
        Rectangle2D dim = style.getFont().getStringBounds("0000", ObjectFormatters.FONT_RENDER_CONTEXT);

        // Counts ticks from min to max inclusive; min 0, max 10 and spacing 2 give floor(5) + 1 =
        // 6.
        final int majorCount = (int) Math.floor((max - min) / majorTick) + 1;
        final int minorCount = (int) Math.floor((max - min) / minorTick) + 1;
        // Each major tick gets 15 px. Labels raise that to the label width plus 3 when horizontal,
        // where labels sit side by side, or the label height plus 5 when vertical.
        int majorTickHeight = 15;
        if (paintTicksLabels) {
            if (isHorizontal) {
                majorTickHeight = Math.max(majorTickHeight, (int) dim.getWidth() + 3);
            } else {
                majorTickHeight = Math.max(majorTickHeight, (int) dim.getHeight() + 5);
            }
        }

        // Length is the larger of the major-tick space and 5 px per minor tick, plus one more
        // major slot. With 6 major ticks at 15 px and 21 minor ticks, it is max(90, 105) + 15 =
        // 120.
        final int length = Math.max(majorCount * majorTickHeight, minorCount * 5) + majorTickHeight;
        // The cross size is doubled because the track is centered in it; with a label height of 12
        // it is 2 * (9 + 12 + 1) = 44.
        final double other = 2.0 * (9.0 + (isHorizontal ? dim.getHeight() : dim.getWidth()) + 1.0);

        if (isHorizontal) {
            return new Dimension(length, (int) other);
        } else {
            return new Dimension((int) other, length);
        }
    }

    // ------------------------------------------------------ Render methods

    public void paintSlider(ISheet sheet, SliderObject slider, Graphics2D graphics, PaintContext paintContext, BoundsContext boundsContext) {
        final ComponentStyle style = (ComponentStyle) slider.getStyle();

        final ComponentBorder border = slider.getComponentBorder();
        // Everything except the border decoration is drawn inside this inner rectangle.
        Rectangle2D rect = border.getInnerRectangle();

        if (style.isOpaqueBackground()) {
            graphics.setColor(style.getBackgroundColor());
            graphics.fill(rect);
        }

        Shape clip = graphics.getClip();

        // The clip is restored in finally, so an exception while painting does not leave the
        // graphics clipped to the slider.
        try {
            RenderUtils.intersectClip(graphics, rect);
            if (slider.isHorizontal()) {
                paintHorizontal(slider, graphics, rect, style);
            } else {
                paintVertical(slider, graphics, rect, style);
            }
        } finally {
            graphics.setClip(clip);
        }

        // Decoration is drawn after the clip is restored, so it may extend past the inner
        // rectangle; it is skipped when no color is given or while tracing.
        final Color decorationColor = paintContext.getComponentDecorationColor();
        if (decorationColor != null && !paintContext.isTracing()) {
            border.paintDecoration(graphics, decorationColor);
        }
    }

    private static void paintHorizontal(SliderObject slider, Graphics2D graphics, Rectangle2D rect, ComponentStyle style) {
        final double min = slider.getMinValue();
        final double max = slider.getMaxValue();
        final double value = slider.getValue();

        final double majorTick = slider.getMajorTicksSize();
        final double minorTick = slider.getMinorTicksSize();

        final boolean paintMajorTicks = slider.isPaintMajorTicks();
        final boolean paintMinorTicks = slider.isPaintMinorTicks();
        final boolean paintTicksLabels = slider.isPaintTicksLabels();

        Line2D.Double line = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

        final double y = rect.getCenterY();
        final int tickCount = (int) Math.floor((max - min) / majorTick) + 1;
        // Splits the width into tickCount + 1 slots and insets the track half a slot at each end;
        // width 140 with 6 ticks gives step 20 and a track from minX + 10 to maxX - 10.
        final double step = rect.getWidth() / (tickCount + 1);

        final double startX = rect.getMinX() + step / 2.0;
        final double endX = rect.getMaxX() - step / 2.0;

        graphics.setColor(style.getColor());

        if (slider.isPaintTrack()) {
            graphics.setStroke(TRACK_STROKE);
            line.setLine(startX, y, endX, y);
            graphics.draw(line);
        }

        // Ticks are drawn only when slots are wider than 1 px. Major ticks are 7 px with the
        // normal stroke and optional labels; minor ticks are 5 px, hairline and unlabeled.
        if (step > 1.0) {
            drawHorizontalTicks(graphics, style, min, max, majorTick, paintMajorTicks, paintTicksLabels, y, startX, endX, 7.0, RenderUtils.NORMAL_STROKE);
            drawHorizontalTicks(graphics, style, min, max, minorTick, paintMinorTicks, false, y, startX, endX, 5.0, RenderUtils.HAIRLINE_STROKE);
        }

        // Maps the value linearly onto the track: min lands at startX and max at endX.
        final double x = (value - min) / (max - min) * (endX - startX) + startX;
        GeneralPath thumb = new GeneralPath();
        // Apex above the track, base below, so the triangle points up.
        thumb.moveTo((float) x, (float) (y - 10 / SQRT3));
        thumb.lineTo((float) (x - 5), (float) (y + 10 / SQRT3 / 2));
        thumb.lineTo((float) (x + 5), (float) (y + 10 / SQRT3 / 2));
        thumb.closePath();
        // The thumb is black whatever the style color.
        graphics.setColor(Color.BLACK);
        graphics.fill(thumb);
    }

    private static void paintVertical(SliderObject slider, Graphics2D graphics2D, Rectangle2D rect, ComponentStyle style) {
        final double min = slider.getMinValue();
        final double max = slider.getMaxValue();
        final double value = slider.getValue();

        final double majorTick = slider.getMajorTicksSize();
        final double minorTick = slider.getMinorTicksSize();

        final boolean paintMajorTicks = slider.isPaintMajorTicks();
        final boolean paintMinorTicks = slider.isPaintMinorTicks();
        final boolean paintTicksLabels = slider.isPaintTicksLabels();

        Line2D.Double line = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

        final double x = rect.getCenterX();
        final int tickCount = (int) Math.floor((max - min) / majorTick) + 1;
        // Same slot layout as the horizontal case, taken along the height.
        final double step = rect.getHeight() / (tickCount + 1);

        final double startY = rect.getMinY() + step / 2.0;
        final double endY = rect.getMaxY() - step / 2.0;

        graphics2D.setColor(style.getColor());

        if (slider.isPaintTrack()) {
            graphics2D.setStroke(TRACK_STROKE);
            line.setLine(x, startY, x, endY);
            graphics2D.draw(line);
        }

        if (step > 1.0) {
            drawVerticalTicks(graphics2D, style, min, max, majorTick, paintMajorTicks, paintTicksLabels, x, startY, endY, 7.0, RenderUtils.NORMAL_STROKE);
            drawVerticalTicks(graphics2D, style, min, max, minorTick, paintMinorTicks, false, x, startY, endY, 5.0, RenderUtils.HAIRLINE_STROKE);
        }

        // The axis is inverted so min sits at the bottom (endY) and max at the top.
        final double y = endY - (value - min) / (max - min) * (endY - startY);
        GeneralPath thumb = new GeneralPath();
        // The apex lies left of the track and the base right, so the triangle points left.
        thumb.moveTo((float) (x - 10.0 / SQRT3), (float) y);
        thumb.lineTo((float) (x + 10.0 / SQRT3 / 2.0), (float) (y - 5));
        thumb.lineTo((float) (x + 10.0 / SQRT3 / 2.0), (float) (y + 5));
        thumb.closePath();
        graphics2D.setColor(Color.BLACK);
        graphics2D.fill(thumb);
    }

    /**
     * tickcount holds the spacing between ticks, not a count. Ticks rise from the track toward
     * smaller y, with labels above them.
     */
    private static void drawHorizontalTicks(
            Graphics2D graphics2D,
            ComponentStyle style,
            double min,
            double max,
            double tickcount,
            boolean paintTicks,
            boolean paintTickLabels,
            double y,
            double startX,
            double endX,
            double size,
            Stroke stroke) {
        if (!paintTicks && !paintTickLabels) {
            return;
        }

        Line2D.Double line = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

        graphics2D.setStroke(stroke);

        // Ticks fall at min, min + spacing and so on while d <= max; a max not on that grid gets
        // no tick.
        for (double d = min; d <= max; d += tickcount) {
            final double x = (d - min) / (max - min) * (endX - startX) + startX;
            if (paintTicks) {
                line.setLine(x, y, x, y - size);
                graphics2D.draw(line);
            }
            if (paintTickLabels) {
                // Each label is anchored at the tick's x, 2 px beyond the tick's tip.
                RenderUtils.drawAlignedString(graphics2D, style.getFont(), style.getColor(), TICK_FORMAT.format(d), x, y - size - 2.0, 18);
            }
        }

    }

    /**
     * Vertical counterpart of drawHorizontalTicks: ticks extend left of the track and labels sit
     * beyond them.
     */
    private static void drawVerticalTicks(
            Graphics2D graphics2D,
            ComponentStyle style,
            double min,
            double max,
            double tickcount,
            boolean paintTicks,
            boolean paintTickLabels,
            double x,
            double startY,
            double endY,
            double size,
            Stroke stroke) {

        if (!paintTicks && !paintTickLabels) {
            return;
        }

        Line2D.Double line = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

        graphics2D.setStroke(stroke);

        for (double d = min; d <= max; d += tickcount) {
            // The same inversion as the thumb: min at endY, max at startY.
            final double y = endY - (d - min) / (max - min) * (endY - startY);

            if (paintTicks) {
                line.setLine(x - size, y, x, y);
                graphics2D.draw(line);
            }

            if (paintTickLabels) {
                RenderUtils.drawAlignedString(graphics2D, style.getFont(), style.getColor(), TICK_FORMAT.format(d), x - size - 2.0, y, 40);
            }
        }
    }

    // ------------------------------------------------------ Bounds methods

    public Rectangle2D computeBounds(SliderObject slider, ISheet sheet, BoundsContext boundsContext) {
        ComponentBorder border = slider.getComponentBorder();
        // Takes the full border outline's bounds and grows them by 1 px on each side.
        Rectangle2D bounds = border.getFullBorder().getBounds2D();
        bounds = GeometryHelper.inflate(bounds, 1);
        return bounds;
    }

    // ------------------------------------------------------ Interface ObjectRenderer

    public Rectangle2D getBounds(ICanvasObject canvasObject, ISheet sheet, BoundsContext boundsContext) {
        // Any object other than a SliderObject fails the cast with ClassCastException.
        return computeBounds((SliderObject) canvasObject, sheet, boundsContext);
    }

    public void paint(ISheet sheet, ICanvasObject canvasObject, Graphics2D graphics2D, PaintContext paintContext, BoundsContext boundsContext) {
        paintSlider(sheet, (SliderObject) canvasObject, graphics2D, paintContext, boundsContext);
    }
}
