/*
 * Draws point objects as a dot, square, cross, diamond or circle, chosen by their PointStyle. It
 * also builds painters that draw and hit-test a point from a fixed position and style. paint
 * converts the logical vector to screen space through the owner's ISpace, returns early for
 * infinite coordinates or for points outside the clip rectangle, then dispatches to one shape
 * method. Those methods share static shape instances with PointPainter. When selected and not
 * tracing, each shape gets a background-filled halo outlined in the pen colour.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.styles.PointStyle;

public class PointRenderer implements LineRenderer, ObjectRenderer
{
   @SuppressWarnings("unused")
   private static final Log log = LogFactory.getLog(PointRenderer.class);

   // Shape instances shared by all paint calls and reset before each use
   private static final Rectangle2D squareShape = new Rectangle2D.Double(1, 1, 6, 6);
   private static final Rectangle2D dotBounds = new Rectangle2D.Double(1, 1, 2, 2);
   private static final Ellipse2D circleShape = new Ellipse2D.Double(1, 1, 6, 6);
   private static final Line2D crossLine = new Line2D.Double();
   /**
    * Reused both for the diamond and, in paintCross, for the plus-shaped selection outline.
    */
   private static final GeneralPath rombicPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 15);

   /**
    * The style is cast to PointStyle, so any other CanvasStyle fails here with ClassCastException;
    * pageBounds is not used.
    */
   public ShapeRenderer createPainter(final IPointObject p, final CanvasStyle style, final Rectangle2D pageBounds)
   {
      final PointStyle pstl = (PointStyle) style;
      return new PointPainter(p.getVector(), pstl);
   }

   public void paint(ISheet sheet, final IPointObject pointObject, final Graphics2D g,
         final PaintContext pctx, BoundsContext bctx)
   {
      final PointStyle style = (PointStyle) pointObject.getStyle();
      ISpace space = pointObject.getOwner().getSpace();
      // pen is the style colour after the context's adjustment, while fill is passed on exactly as
      // the style stores it.
      final Color pen = pctx.adjustColor(style.getColor());
      final Color fill = style.getFillingColor();
      final Color bg = sheet.getSettings().getBackgroundColor();
      final PointType pointType = style.getPointType();
      final Point2D scrPnt = space.toScreen(pointObject.getVector());
      final double scrX = scrPnt.getX();
      final double scrY = scrPnt.getY();
      if (Double.isInfinite(scrX) || Double.isInfinite(scrY)) return;
      // Screen extent used for culling: the style size plus 5 pixels. For size 3 it is 8, so the
      // tested square spans 4 pixels on each side of the point.
      final double pointSize = 2 + style.getSize() + 2 + 1;
      if (!pctx.getClipRect().intersects(scrX - pointSize / 2, scrY - pointSize / 2, pointSize, pointSize)) return;

      g.setColor(pen);

      // Point types are compared by identity. A type not listed here raises
      // IllegalArgumentException after the pen colour has already been set on g.
      if (pointType == PointType.DOT)
      {
         paintDot(g, pctx, scrPnt, fill, bg, pen, style);
      }
      else if (pointType == PointType.SQUARE)
      {
         paintSquare(g, pctx, scrPnt, bg, pen, fill, style);
      }
      else if (pointType == PointType.CROSS)
      {
         paintCross(g, pctx, scrPnt, bg, pen, fill, style);
      }
      else if (pointType == PointType.ROMBIC)
      {
         paintRombic(g, pctx, scrPnt, bg, pen, fill, style);
      }
      else if (pointType == PointType.CIRCLE)
      {
         paintCircle(g, pctx, scrPnt, bg, pen, fill, style);
      }
      else
      {
         throw new IllegalArgumentException("Unknown point type:" + pointType);
      }
   }

   /**
    * halfSize is the style size, used as the radius. For size 3 at (10,10), the selection halo
    * frame is (5,5,10,10) and the point itself is (7,7,6,6). When selected, the border uses the
    * raw style colour rather than the adjusted pen that outlined the halo.
    */
   public static void paintCircle(final Graphics2D g, final PaintContext pctx, final Point2D scrPnt,
         final Color bg, final Color pen, final Color fill, final PointStyle style)
   {
      g.setStroke(RenderUtils.NORMAL_STROKE);
      final int halfSize = style.getSize();

      if (pctx.isSelected() && !pctx.isTracing())
      {
         circleShape.setFrame(scrPnt.getX() - halfSize - 2, scrPnt.getY() - halfSize - 2, 2 * (halfSize + 2), 2 * (halfSize + 2));
         g.setColor(bg);
         g.fill(circleShape);
         g.setColor(pen);
         g.draw(circleShape);
      }

      circleShape.setFrame(scrPnt.getX() - halfSize, scrPnt.getY() - halfSize, 2 * halfSize, 2 * halfSize);
      if (style.isPaintInterior())
      {
         g.setColor(fill);
         g.fill(circleShape);
      }

      // The border is skipped while tracing, so a traced circle shows only its interior, if that
      // is enabled.
      if (!pctx.isTracing() && style.isPaintBorder())
      {
         if (pctx.isSelected())
         {
            g.setColor(style.getColor());
         }
         else
         {
            g.setColor(pen);
         }

         g.draw(circleShape);
      }


   }

   public static void paintRombic(final Graphics2D g, final PaintContext pctx, final Point2D scrPnt,
         final Color bg, final Color pen, final Color fill, final PointStyle style)
   {
      g.setStroke(RenderUtils.NORMAL_STROKE);
      final int halfSize = style.getSize();

      // The halo diamond has its vertices halfSize+3 from the centre, one pixel further out than
      // the halo of circles and squares.
      if (!pctx.isTracing() && pctx.isSelected())
      {
         rombicPath.reset();
         rombicPath.moveTo((float) scrPnt.getX(), (float) (scrPnt.getY() + halfSize + 3));
         rombicPath.lineTo((float) (scrPnt.getX() + halfSize + 3), (float) scrPnt.getY());
         rombicPath.lineTo((float) scrPnt.getX(), (float) (scrPnt.getY() - halfSize - 3));
         rombicPath.lineTo((float) (scrPnt.getX() - halfSize - 3), (float) (scrPnt.getY()));
         rombicPath.closePath();
         g.setColor(bg);
         g.fill(rombicPath);
         g.setColor(pen);
         g.draw(rombicPath);
      }

      // Main diamond: for size 4 at (0,0) the vertices are (0,4), (4,0), (0,-4) and (-4,0),
      // starting from the vertex below the centre on screen.
      rombicPath.reset();
      rombicPath.moveTo((float) scrPnt.getX(), (float) scrPnt.getY() + halfSize);
      rombicPath.lineTo((float) scrPnt.getX() + halfSize, (float) scrPnt.getY());
      rombicPath.lineTo((float) scrPnt.getX(), (float) scrPnt.getY() - halfSize);
      rombicPath.lineTo((float) scrPnt.getX() - halfSize, (float) scrPnt.getY());
      rombicPath.closePath();

      if (style.isPaintInterior())
      {
         g.setColor(fill);
         g.fill(rombicPath);
      }

      if (!pctx.isTracing() && style.isPaintBorder())
      {
         if (pctx.isSelected())
         {
            g.setColor(style.getColor());
         }
         else
         {
            g.setColor(pen);
         }

         g.draw(rombicPath);
      }
   }

   /**
    * Unlike the other shape methods, this is an instance method, and the interior flag fills
    * nothing. Either flag turns on the two wide-stroke arms, which are coloured with pen on
    * rollover and with the fill colour otherwise.
    */
   public void paintCross(final Graphics2D g, final PaintContext pctx, final Point2D scrPnt,
         final Color bg, final Color pen, final Color fill, final PointStyle style)
   {
      final int halfSize = style.getSize();

      if (pctx.isSelected() && !pctx.isTracing())
      {
         g.setStroke(RenderUtils.NORMAL_STROKE);
         // Traces a plus-shaped outline whose arms are 4 pixels wide and reach halfSize+2 from the
         // centre. For size 3, each arm ends 5 pixels out.
         rombicPath.reset();
         rombicPath.moveTo((float) (scrPnt.getX() - halfSize - 2), (float) (scrPnt.getY() + 2));
         rombicPath.lineTo((float) (scrPnt.getX() - halfSize - 2), (float) (scrPnt.getY() - 2));
         rombicPath.lineTo((float) (scrPnt.getX() - 2), (float) (scrPnt.getY() - 2));
         rombicPath.lineTo((float) (scrPnt.getX() - 2), (float) (scrPnt.getY() - halfSize - 2));
         rombicPath.lineTo((float) (scrPnt.getX() + 2), (float) (scrPnt.getY() - halfSize - 2));
         rombicPath.lineTo((float) (scrPnt.getX() + 2), (float) (scrPnt.getY() - 2));
         rombicPath.lineTo((float) (scrPnt.getX() + halfSize + 2), (float) (scrPnt.getY() - 2));
         rombicPath.lineTo((float) (scrPnt.getX() + halfSize + 2), (float) (scrPnt.getY() + 2));
         rombicPath.lineTo((float) (scrPnt.getX() + 2), (float) (scrPnt.getY() + 2));
         rombicPath.lineTo((float) (scrPnt.getX() + 2), (float) (scrPnt.getY() + halfSize + 2));
         rombicPath.lineTo((float) (scrPnt.getX() - 2), (float) (scrPnt.getY() + halfSize + 2));
         rombicPath.lineTo((float) (scrPnt.getX() - 2), (float) (scrPnt.getY() + 2));
         rombicPath.closePath();
         g.setColor(bg);
         g.fill(rombicPath);
         g.setColor(pen);
         g.draw(rombicPath);
      }

      if (style.isPaintBorder() || style.isPaintInterior())
      {
         g.setStroke(RenderUtils.WIDE_STROKE);

         if (pctx.isRollover())
         {
            g.setColor(pen);
         }
         else
         {
            g.setColor(fill);
         }

         // The horizontal and vertical arms each run from -halfSize to +halfSize through the
         // centre, so a size of 3 gives two 6-pixel lines.
         crossLine.setLine(scrPnt.getX() - halfSize, scrPnt.getY(), scrPnt.getX() + halfSize, scrPnt.getY());
         g.draw(crossLine);
         crossLine.setLine(scrPnt.getX(), scrPnt.getY() - halfSize, scrPnt.getX(), scrPnt.getY() + halfSize);
         g.draw(crossLine);
      }
   }

   /**
    * Same layout as paintCircle, but with a rectangle: the halo side is 2*(halfSize+2) and the
    * body side is 2*halfSize, so size 3 gives 10 and 6.
    */
   public static void paintSquare(final Graphics2D g, final PaintContext pctx, final Point2D scrPnt, final Color bg,
         final Color pen, final Color fill, final PointStyle style)
   {
      g.setStroke(RenderUtils.NORMAL_STROKE);
      final int halfSize = style.getSize();

      if (pctx.isSelected() && !pctx.isTracing())
      {
         squareShape.setRect(scrPnt.getX() - halfSize - 2, scrPnt.getY() - halfSize - 2,
               2 * (halfSize + 2),
               2 * (halfSize + 2));
         g.setColor(bg);
         g.fill(squareShape);
         g.setColor(pen);
         g.draw(squareShape);
      }

      squareShape.setRect(scrPnt.getX() - halfSize, scrPnt.getY() - halfSize, 2 * halfSize, 2 * halfSize);
      if (style.isPaintInterior())
      {
         g.setColor(fill);
         g.fill(squareShape);
      }

      if (style.isPaintBorder() && !pctx.isTracing())
      {
         if (pctx.isSelected())
         {
            g.setColor(style.getColor());
         }
         else
         {
            g.setColor(pen);
         }

         g.draw(squareShape);
      }
   }

   /**
    * The parameter order is fill, bg, pen, unlike the other shape methods, and the call in paint
    * matches it. The dot ignores the style size: the body is a fixed 2x2 square centred on the
    * point, and the halo is a 6x6 square starting 3 pixels up and left. Its border is still drawn
    * while tracing, in the pen colour.
    */
   public static void paintDot(final Graphics2D g, final PaintContext pctx, final Point2D scrPnt,
         final Color fill, final Color bg, final Color pen, final PointStyle style)
   {
      g.setStroke(RenderUtils.NORMAL_STROKE);

      if (pctx.isSelected() && !pctx.isTracing())
      {
         dotBounds.setRect(scrPnt.getX() - 1 - 2, scrPnt.getY() - 1 - 2, 6, 6);
         g.setColor(bg);
         g.fill(dotBounds);
         g.setColor(pen);
         g.draw(dotBounds);
      }
      dotBounds.setRect(scrPnt.getX() - 1, scrPnt.getY() - 1, 2, 2);
      if (style.isPaintInterior())
      {
         g.setColor(fill);
         g.fill(dotBounds);
      }
      if (style.isPaintBorder())
      {
         if (pctx.isSelected() && !pctx.isTracing())
         {
            g.setColor(style.getColor());
         }
         else
         {
            g.setColor(pen);
         }

         g.draw(dotBounds);
      }
   }

   /**
    * Returns a square of side 2*pointSize centred on the screen point, twice the extent used for
    * culling in paint. For size 3 it is 16x16, starting 8 pixels up and left.
    */
   public Rectangle2D getBounds(IPointObject o, ISheet canvas, BoundsContext bctx)
   {
      final ISpace space = o.getOwner().getSpace();
      final Point2D scrPnt = space.toScreen(o.getVector());
      final double pointSize = 2 + ((PointStyle) o.getStyle()).getSize() + 2 + 1;

      return new Rectangle2D.Double(scrPnt.getX() - pointSize, scrPnt.getY() - pointSize, 2 * pointSize, 2 * pointSize);
   }

   /**
    * The ICanvasObject overloads cast and delegate to the IPointObject versions, so a non-point
    * object raises ClassCastException.
    */
   public Rectangle2D getBounds(ICanvasObject o, ISheet canvas, BoundsContext bctx)
   {
      return getBounds((IPointObject) o, canvas, bctx);
   }

   public void paint(ISheet sheet, ICanvasObject o, Graphics2D g, PaintContext pctx, BoundsContext bctx)
   {
      paint(sheet, (IPointObject) o, g, pctx, bctx);
   }

   public ShapeRenderer createPainter(ICanvasObject p, CanvasStyle style, Rectangle2D pageBounds)
   {
      return createPainter((IPointObject) p, style, pageBounds);
   }

   /**
    * Painter tied to one position and style. It draws in screen space and hit-tests in logical
    * space.
    */
   private static class PointPainter implements ShapeRenderer
   {
      private final Vector2D position;
      private final PointStyle style;

      public PointPainter(Vector2D position, PointStyle style)
      {
         this.position = position;
         this.style = style;
      }

      /**
       * The transform tx is not used; the position is mapped through space alone. A cross is drawn
       * with the current stroke in the adjusted style colour, whatever the border and interior
       * flags say. Every other type goes through paintShape.
       */
      public void paint(ISpace space, AffineTransform tx, Graphics2D g, PaintContext paintContext)
      {
         g.setStroke(RenderUtils.NORMAL_STROKE);
         final Point2D scrPnt = space.toScreen(position);
         final PointType pointType = style.getPointType();
         final int halfSize = style.getSize();

         if (pointType == PointType.CIRCLE)
         {
            circleShape.setFrame(scrPnt.getX() - halfSize, scrPnt.getY() - halfSize, 2 * halfSize, 2 * halfSize);
            paintShape(g, circleShape, paintContext);
         }
         else if (pointType == PointType.DOT)
         {
            dotBounds.setRect(scrPnt.getX() - 1, scrPnt.getY() - 1, 2, 2);
            paintShape(g, dotBounds, paintContext);
         }
         else if (pointType == PointType.CROSS)
         {
            g.setColor(paintContext.adjustColor(style.getColor()));
            crossLine.setLine(scrPnt.getX() - halfSize, scrPnt.getY(), scrPnt.getX() + halfSize, scrPnt.getY());
            g.draw(crossLine);
            crossLine.setLine(scrPnt.getX(), scrPnt.getY() - halfSize, scrPnt.getX(), scrPnt.getY() + halfSize);
            g.draw(crossLine);
         }
         else if (pointType == PointType.ROMBIC)
         {
            rombicPath.reset();
            rombicPath.moveTo((float) scrPnt.getX(), (float) scrPnt.getY() + halfSize);
            rombicPath.lineTo((float) scrPnt.getX() + halfSize, (float) scrPnt.getY());
            rombicPath.lineTo((float) scrPnt.getX(), (float) scrPnt.getY() - halfSize);
            rombicPath.lineTo((float) scrPnt.getX() - halfSize, (float) scrPnt.getY());
            rombicPath.closePath();

            paintShape(g, rombicPath, paintContext);
         }
         else if (pointType == PointType.SQUARE)
         {
            squareShape.setRect(scrPnt.getX() - halfSize, scrPnt.getY() - halfSize, 2 * halfSize, 2 * halfSize);
            paintShape(g, squareShape, paintContext);
         }
         else
         {
            throw new IllegalStateException("Unknown PointType:" + pointType);
         }
      }

      /**
       * The outline is drawn before the fill, so when both flags are set the fill can cover part
       * of the outline. Both colours pass through the context's adjust methods, unlike the raw
       * fill used by PointRenderer.paint.
       */
      private void paintShape(Graphics2D g, Shape shape, PaintContext paintContext)
      {
         if (style.isPaintBorder())
         {
            g.setColor(paintContext.adjustColor(style.getColor()));
            g.draw(shape);
         }

         if (style.isPaintInterior())
         {
            g.setColor(paintContext.adjustFillingColor(style.getFillingColor()));
            g.fill(shape);
         }
      }

      /**
       * The same square as PointRenderer.getBounds: side 2*(size+5), centred on the screen point.
       */
      public Rectangle2D getBounds(ISpace space, AffineTransform tx)
      {
         final Point2D scrPnt = space.toScreen(position);
         final double pointSize = 2 + style.getSize() + 2 + 1;

         return new Rectangle2D.Double(scrPnt.getX() - pointSize, scrPnt.getY() - pointSize, 2 * pointSize, 2 * pointSize);
      }

      /**
       * Converts the style size from screen pixels to logical units. It then tests a box of that
       * width and height centred on the logical position, so a style size of 3 gives a box 3
       * screen pixels across.
       */
      public boolean intersects2(Rectangle2D rect, ISpace space)
      {
         final int halfSize = style.getSize();
         final ScreenSize ss = space.scaleToLogical(halfSize, halfSize);
         return rect.intersects(position.x - ss.width / 2.0, position.y - ss.height / 2.0,
               ss.width, ss.height);
      }

      public boolean contains(Vector2D vector2D, ISpace space)
      {
         final int halfSize = style.getSize();
         final PointType pointType = style.getPointType();
         final ScreenSize ss = space.scaleToLogical(halfSize, halfSize);
         Shape shp;
         // Dot and square are tested as a rectangle and circle as an ellipse, in logical
         // coordinates and with the same size as intersects2. The test overwrites the shared
         // shapes, which every paint path resets before drawing.
         if (pointType == PointType.SQUARE || pointType == PointType.DOT)
         {
            squareShape.setRect(position.x - ss.width / 2.0, position.y - ss.height / 2.0,
                  ss.width, ss.height);
            shp = squareShape;
         }
         else if (pointType == PointType.CIRCLE)
         {
            circleShape.setFrame(position.x - ss.width / 2.0, position.y - ss.height / 2.0,
                  ss.width, ss.height);
            shp = circleShape;
         }
         else
         {
            // other point types are hit-tested by their bounding square
            squareShape.setRect(position.x - ss.width / 2.0, position.y - ss.height / 2.0,
                  ss.width, ss.height);
            shp = squareShape;
         }
         return shp.contains(vector2D.x, vector2D.y);
      }
   }
}
