package rus.sketchpad.view.renderers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.LineType;

/**
 * Common things for various renderers.
 */
@SuppressWarnings({"unchecked", "CloneableClassInSecureContext"})
public class RenderUtils {
    private static final Log log = LogFactory.getLog(RenderUtils.class);
    // предопределнные цвета
    /**
     * Transparent color..
     */
    public static final Color TRANSPARENT = new Color(255, 255, 255, 0);
    /**
     * Constraint rectangle of sheet.
     */
    private static final Rectangle2D BOUNDS = new Rectangle2D.Double(-50000, -50000, 100000, 100000);
    /**
     * Stroke of hairline thickness.
     */
    public static final Stroke HAIRLINE_STROKE = new BasicStroke(0.0f);
    /**
     * Stroke of normal thickness.
     */
    public static final Stroke NORMAL_STROKE = new BasicStroke(1.0f);
    /**
     * Stroke of wide thickness
     */
    public static final Stroke WIDE_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Stroke of thick thickness
     */
    public static final Stroke THICK_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Stroke of very thick thickness
     */
    public static final Stroke VERY_THICK_STROKE = new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Stroke of flat thick thickness
     */
    public static final Stroke FLAT_THICK_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    /**
     * Stroke of dashed thickness
     */
    public static final Stroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{4.0f, 4.0f}, 2.0f);
    /**
     * Stroke of thick dotted thickness
     */
    public static final Stroke THICK_DOTTED_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{3.0f, 2.0f}, 0.0f);
    /**
     * Stroke of dotted thickness
     */
    public static final Stroke DOTTED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{1.0f, 2.0f}, 0.0f);
    /**
     * Stroke of dash-dotted thickness.
     */
    public static final Stroke DASH_DOT_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{1.0f, 3.0f, 6.0f, 3.0f}, 0.0f);

    public static final Rectangle2D EMPTY_BOUNDS = new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);

    public static final Color BASE_COLOR = new Color(171, 180, 219);
    public static final Color LIGHT_BASE_COLOR = withAlpha(BASE_COLOR, 50);
    public static final Color SEMI_OPAQUE_BASE_COLOR = withAlpha(BASE_COLOR, 200);


    public static final Comparator Z_ORDER_COMPARATOR = new Comparator<ICanvasObject>() {
        public int compare(final ICanvasObject o1, final ICanvasObject o2) {
            // Subtraction can overflow when z-orders lie more than Integer.MAX_VALUE apart; within
            // normal ranges it gives ascending z-order.
            return o1.getZOrder() - o2.getZOrder();
        }
    };

    /**
     * Image observer for image that don't have loading.
     */
    public static final ImageObserver NO_OBSERVER = new ImageObserver() {
        // Returning true asks for further updates; the image is assumed already loaded, so width
        // and height may come back as -1 otherwise.
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            return true;
        }
    };

    /**
     * Width of image
     *
     * @param image image
     * @return width of image
     */
    public static int imageWidth(Image image) {
        return image.getWidth(NO_OBSERVER);
    }

    /**
     * Height of image
     *
     * @param image image
     * @return height of image
     */
    public static int imageHeight(Image image) {
        return image.getHeight(NO_OBSERVER);
    }

    /**
     * Apply stroke by line type.
     *
     * @param lineType line type
     * @param g        graphics2d
     * @return old stroke
     */
    public static Stroke applyStroke(LineType lineType, Graphics2D g) {
        Stroke oldStroke = g.getStroke();
        // The caller must restore the returned stroke itself. Any line type outside the six
        // listed, null included, throws.
        if (lineType == LineType.NORMAL)
            g.setStroke(NORMAL_STROKE);
        else if (lineType == LineType.THICK)
            g.setStroke(THICK_STROKE);
        else if (lineType == LineType.DASHED)
            g.setStroke(DASHED_STROKE);
        else if (lineType == LineType.DOTTED)
            g.setStroke(DOTTED_STROKE);
        else if (lineType == LineType.DASHDOTTED)
            g.setStroke(DASH_DOT_STROKE);
        else if (lineType == LineType.THICK_DOTTED)
            g.setStroke(THICK_DOTTED_STROKE);
        else throw new IllegalArgumentException("Can't recognize LineType:" + lineType);
        return oldStroke;
    }

    /**
     * Acquire stroke by line type.
     *
     * @param lineType line type
     * @return shared stroke corresponding line type
     */
    public static Stroke strokeFor(LineType lineType) {
        if (lineType == LineType.NORMAL)
            return RenderUtils.NORMAL_STROKE;
        else if (lineType == LineType.THICK)
            return RenderUtils.THICK_STROKE;
        else if (lineType == LineType.DASHED)
            return RenderUtils.DASHED_STROKE;
        else if (lineType == LineType.DOTTED)
            return RenderUtils.DOTTED_STROKE;
        else if (lineType == LineType.DASHDOTTED)
            return RenderUtils.DASH_DOT_STROKE;
        else if (lineType == LineType.THICK_DOTTED)
            return THICK_DOTTED_STROKE;
        throw new IllegalArgumentException("Can't recognize LineType:" + lineType);
    }


    // Widths must match the strokes returned by strokeFor; THICK and THICK_DOTTED are 3, the rest
    // 1.
    public static float lineWidthFor(LineType lineType) {
        // todo: use shortest line for hatched stroke
        if (lineType == LineType.NORMAL)
            return 1.0f;
        else if (lineType == LineType.THICK || lineType == LineType.THICK_DOTTED)
            return 3.0f;
        else if (lineType == LineType.DASHED)
            return 1.0f;
        else if (lineType == LineType.DOTTED)
            return 1.0f;
        else if (lineType == LineType.DASHDOTTED)
            return 1.0f;
        throw new IllegalArgumentException("Can't recognize LineType:" + lineType);
    }

    /**
     * Create hatch image filled with X-lines.
     *
     * @param owner owner
     * @param bgcolor background color
     * @param color color
     * @return image
     */
    public static TexturePaint createHatchPaint(ICanvasObject owner, Color bgcolor, Color color) {

        // The offset is the uid hash modulo 10, from -9 to 9 since hashCode may be negative, so
        // hatches of different objects are shifted against each other.
        final int i = owner.getUid().hashCode() % 10;
        // A 10x10 tile with both diagonals drawn; repeating it gives a continuous X-hatch.
        final BufferedImage bufferedImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D ig = bufferedImage.createGraphics();
        ig.setColor(bgcolor);
        ig.fillRect(0, 0, 10, 10);
        ig.setColor(color);
        ig.drawLine(0, 0, 10, 10);
        ig.drawLine(0, 10, 10, 0);

        // Anchoring the tile at (i, i) shifts the pattern without changing its 10-pixel period.
        final Rectangle rec = new Rectangle(i, i, 10, 10);

        return new TexturePaint(bufferedImage, rec);
    }

    // Only red, green and blue are kept; the original alpha is replaced, and alpha must be 0 to
    // 255.
    public static Color withAlpha(Color c, final int alpha) {
        final int r = c.getRed();
        final int g = c.getGreen();
        final int b = c.getBlue();
        c = new Color(r, g, b, alpha);
        return c;
    }

    // утилиты

    public static void clampToBounds(final Point2D p) {
        // BOUNDS spans -50000 to 50000 on both axes.
        clampToRectangle(p, BOUNDS);
    }

    // Mutates p in place. Y is clamped before X, each independently, so a point outside a corner
    // lands on that corner.
    public static void clampToRectangle(final Point2D p, final Rectangle2D rectangle2D) {
        if (p.getY() > rectangle2D.getMaxY()) {
            p.setLocation(p.getX(), rectangle2D.getMaxY());
        }
        if (p.getY() < rectangle2D.getMinY()) {
            p.setLocation(p.getX(), rectangle2D.getMinY());
        }
        if (p.getX() > rectangle2D.getMaxX()) {
            p.setLocation(rectangle2D.getMaxX(), p.getY());
        }
        if (p.getX() < rectangle2D.getMinX()) {
            p.setLocation(rectangle2D.getMinX(), p.getY());
        }
    }

    public static void drawAlignedString(Graphics2D g, Font font, Color color, String s, double x, double y, int alignment) {
        g.setFont(font);
        g.setColor(color);

        // Offsets below use the line metrics of this exact string and context, so the result
        // depends on the transform already set on g.
        final FontRenderContext frc = g.getFontRenderContext();
        final LineMetrics lm = font.getLineMetrics(s, frc);
        final float ascent = lm.getAscent();
        final float height = lm.getHeight();
        double xloc = x;
        double yloc = y;
        // vertical alignment flags: 2 - bottom at y, 1 - top at y, 0x20 - centered on y
        if ((alignment & 2) != 0)
            yloc -= (height - ascent);
        else if ((alignment & 1) != 0)
            yloc += ascent;
        else if ((alignment & 0x20) != 0)
            yloc -= (height / 2.0F - ascent);
        // horizontal alignment flags: 8 - right edge at x, 0x10 - centered on x
        if ((alignment & 8) != 0)
            xloc -= font.getStringBounds(s, frc).getWidth();
        else if ((alignment & 0x10) != 0)
            xloc -= font.getStringBounds(s, frc).getWidth() / 2;
        // With no vertical flag, y is the baseline; with no horizontal flag, x is the left edge.
        g.drawString(s, (float) xloc, (float) yloc);
    }

    /**
     * Intersect current clip with given rectangle.
     *
     * @param g    graphics
     * @param rect rectangle
     * @return previous clip that can be used to restore previous state.
     */
    public static Shape intersectClip(Graphics g, Rectangle2D rect) {
        // A null clip means unclipped, so the rectangle alone becomes the clip; the returned value
        // may be null and should be passed back to setClip to restore.
        final Shape clip = g.getClip();
        if (clip == null)
            g.setClip(rect);
        else if (clip instanceof Rectangle2D)
            g.setClip(((Rectangle2D) clip).createIntersection(rect));
        else {
            // Non-rectangular clips need Area to intersect exactly.
            final Area clipArea = new Area(clip);
            clipArea.intersect(new Area(rect));
            g.setClip(clipArea);
        }
        return clip;
    }
}
