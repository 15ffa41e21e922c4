/*
 * Paints a frame object in layers: an optional decoration, then a clipped opaque background, then
 * a coordinate grid with ticks, labels and arrowed axes, then the frame's child objects, then its
 * border. paintFrame runs this sequence and saves and restores the Graphics2D clip around the
 * clipped part. paintGrid hands each axis direction to paintVerticalGrid and paintHorizontalGrid,
 * which build their label formats with createTickFormat. paintObjects wraps the visible children
 * in SortEntry records and tags them with Status values taken from the sheet selection and the
 * bounds context. It then sorts them so that higher-priority statuses paint last, and paints each
 * child through its own renderer with a derived PaintContext.
 */
package rus.sketchpad.view.renderers;

import gnu.trove.THashMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.ShadowBorder;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.styles.FrameStyle;

/**
 * Both ObjectRenderer entry points cast their argument to IFrameObject, so this renderer only
 * accepts frame objects and fails with a ClassCastException on anything else.
 */
public class FrameRenderer implements ObjectRenderer {

  /**
   * Receives errors thrown by child renderers, so that one failing object is reported without
   * stopping the rest of the frame from painting.
   */
  private static final Log log = LogFactory.getLog(FrameRenderer.class);

  /**
   * Border drawing comes after the clip has been restored, so the frame's own clip never cuts the
   * border; the decoration is painted before any clipping is applied.
   */
  public void paintFrame(ISheet sheet, IFrameObject frameObj, Graphics2D g,
                         PaintContext paintCtx, BoundsContext l)
  {

    FrameStyle style = (FrameStyle)frameObj.getStyle();
    ISpace space = frameObj.getSpace();
    boolean showHidden = sheet.getSettings().isShowHidden();
         
    // Screen rectangle of the frame, used for the clip, the background fill, the child paint
    // context and the border.
    Rectangle2D frameBounds = space.toScreen(space.getFrame());

    Color decorationColor = paintCtx.getComponentDecorationColor();
    // A decoration is painted only when the paint context supplies a colour for it.
    if (decorationColor != null) {
      // paint decoration
      frameObj.getBorder().paintDecoration(g, decorationColor);
    }

    // The clip is restored in the finally block, so an exception from the grid or from a child
    // leaves the caller's clip as it was.
    Shape clip = g.getClip();
    try {
      if (style.isClipBounds()) {
        // Bounds are rounded to whole pixels before clipping; for example x 10.4 and width 99.6
        // become 10 and 100.
        RenderUtils.intersectClip(g, new Rectangle2D.Double(
            Math.round(frameBounds.getX()), Math.round(frameBounds.getY()),
            Math.round(frameBounds.getWidth()), Math.round(frameBounds.getHeight())));
      }

      if (style.isOpaqueBackground()) {
        g.setColor(style.getBackgroundColor());
        g.fill(frameBounds);
      }

      // The grid goes on after the background fill and before the objects, so objects overdraw
      // grid lines.
      paintGrid(g, space, style);

      /* draw objects */
      paintObjects(g, sheet, l, frameObj, paintCtx, showHidden, frameBounds);
    } finally {
      g.setClip(clip);
    }

    if (style.isDrawBounds()) {
      Color borderColor = paintCtx.adjustColor(style.getBorderColor());
      // A highlighted nested frame (one with an owner) gets a 3-pixel grey shadow border, and its
      // width and height grow by that same 3 pixels.
      if (paintCtx.isHighlighted() && frameObj.getOwner() != null) {
        ShadowBorder b = new ShadowBorder(3, Color.GRAY, borderColor);
        b.paintBorder(null, g, (int)frameBounds.getX(), (int)frameBounds.getY(),
                      (int)frameBounds.getWidth() + 3,
                      (int)frameBounds.getHeight() + 3);
      } else {
        // A top-level frame (no owner) uses the raw style colour; a nested frame uses the colour
        // adjusted by the paint context.
        if (frameObj.getOwner() == null) {
          g.setColor(style.getBorderColor());
        } else {
          g.setColor(borderColor);
        }
        RenderUtils.applyStroke(style.getBoundsType(), g);
        // The rectangle is inset by half the stroke width so the stroke lies inside frameBounds; a
        // 2-pixel stroke insets it by 1. The cast requires applyStroke to have left a BasicStroke
        // on g.
        g.draw(GeometryHelper.inflated(
            frameBounds, -((BasicStroke)g.getStroke()).getLineWidth() / (float)2));
      }
    }
  }

  /**
   * Filters the children, tags them with their statuses, sorts them and paints them in that order
   * into a context derived for the frame bounds.
   */
  private void paintObjects(Graphics2D g, ISheet sheet, BoundsContext l,
                            IFrameObject frameObj, PaintContext paintCtx,
                            final boolean showHidden, Rectangle2D frameBounds)
  {
    List<ICanvasObject> objects = frameObj.getObjects();
    List<SortEntry> list = new ArrayList<SortEntry>(objects.size());

    // Lets the selection, rollover and highlight passes find an entry directly; objects filtered
    // out below get no entry, so their statuses are ignored.
    Map<ICanvasObject, SortEntry> map
        = new THashMap(objects.size() * 2);
    for (ICanvasObject obj : objects) {
      // Only visible and valid objects are painted; with showHidden on, hidden objects pass this
      // test and are painted with the hidden flag set.
      if (obj.getVisibility().isActuallyVisible(showHidden) && obj.isValid()) {
        SortEntry entry = new SortEntry(obj);
        list.add(entry);
        map.put(obj, entry);
      }
    }

    // add selected objects
    for (ICanvasObject obj : (List<ICanvasObject>) sheet.getSelection().list()) {
      // Selected objects outside this frame, or filtered out, have no entry and are skipped.
      SortEntry entry = map.get(obj);
      if (entry != null) {
        entry.addStatus(Status.SELECTED);
      }
    }

    // add rolled objects
    for (ICanvasObject obj : (Collection<ICanvasObject>) l.getRollovered()) {
      SortEntry entry = map.get(obj);
      if (entry != null) {
        entry.addStatus(Status.ROLLOVERED);
      }
    }

    // add highlighted objects if highlighting is enabled
    if (l.isShowHighlighted()) {
      for (ICanvasObject obj : (Collection<ICanvasObject>) l.getHighlighted()) {
        SortEntry entry = map.get(obj);
        if (entry != null) {
          entry.addStatus(Status.HIGHLIGHTED);
        }
      }
    }

    // perform sort
    Collections.sort(list);

    // paint objects sorted
    PaintContext newPaintCtx = paintCtx.deriveFor(frameBounds);
    // The list was sorted ascending just above. The derived context is cleared once; tracing stays
    // false for every child, while the other four flags are overwritten for each object in the
    // loop.
    newPaintCtx.setHidden(false);
    newPaintCtx.setRollover(false);
    newPaintCtx.setHighlighted(false);
    newPaintCtx.setSelected(false);
    newPaintCtx.setTracing(false);
    // Ascending order paints GENERAL entries first and HIGHLIGHTED entries last, so the most
    // emphasised objects end up on top.
    for (SortEntry entry : list) {
      ICanvasObject obj = entry.object;
      // Uses isVisible, not the isActuallyVisible filter, so an object shown only because
      // showHidden is on is painted as hidden.
      newPaintCtx.setHidden(!obj.getVisibility().isVisible());
      // Flags come from the full status set, not from the sort status, so a selected nested frame
      // still paints as selected even though it sorts as GENERAL.
      newPaintCtx.setHighlighted(entry.statuses.contains(Status.HIGHLIGHTED));
      newPaintCtx.setRollover(entry.statuses.contains(Status.ROLLOVERED));
      newPaintCtx.setSelected(entry.statuses.contains(Status.SELECTED));
      // Throwable is caught per object and logged, so the loop goes on with the next child.
      try {
        obj.getFactory().getRenderer(obj).paint(sheet, obj, g, newPaintCtx, l);
      } catch (Throwable t) {
        log.error("Error while painting " + obj, t);
      }
    }
  }

  /**
   * Just paints some other object as a part of frame.
   * @param sheet sheet
   * @param frameObj owner frame of <code>obj</code>
   * @param obj object to paint
   * @param g graphics
   * @param paintCtx paint context
   * @param l bounds context whole frame belongs to 
   */
  public void paintObject(ISheet sheet, IFrameObject frameObj,
                          ICanvasObject obj, Graphics2D g,
                          PaintContext paintCtx, BoundsContext l)
  {
    // Unlike paintFrame, this intersects the clip directly and draws no background, grid or border
    // around the object.
    FrameStyle style = (FrameStyle)frameObj.getStyle();
    ISpace space = frameObj.getSpace();
    Rectangle2D frameBounds = space.toScreen(space.getFrame());

    Shape clip = g.getClip();
    try {
      if (style.isClipBounds()) {
        Rectangle2D.Double clipRect = new Rectangle2D.Double(
            Math.round(frameBounds.getX()), Math.round(frameBounds.getY()),
            Math.round(frameBounds.getWidth()), Math.round(frameBounds.getHeight()));
        // A rectangular clip is intersected exactly, any other shape through its bounding box, and
        // a null clip leaves the frame rectangle as the whole clip; intersect writes its result
        // back into clipRect.
        if (clip instanceof Rectangle2D) {
          Rectangle2D.intersect(clipRect, (Rectangle2D) clip, clipRect);
        } else if (clip != null) {
          Rectangle2D.intersect(clipRect, clip.getBounds2D(), clipRect);
        }
        g.setClip(clipRect);
      }
      // The paint context is passed through unchanged, and a failure is logged rather than thrown;
      // the finally block restores the clip in both cases.
      obj.getFactory().getRenderer(obj).paint(sheet, obj, g, paintCtx, l);
    } catch (Throwable t) {
      log.error("Error in render object " + obj, t);
    } finally {
      g.setClip(clip);
    }
  }

  /**
   * Bounds depend only on the frame's full border outline, passed through GeometryHelper.inflate
   * with 1.0; the sheet and bounds context are unused.
   */
  public Rectangle2D getFrameBounds(IFrameObject frameObj, ISheet sheet, BoundsContext l) {
    return GeometryHelper.inflate(frameObj.getBorder().getFullBorder()
        .getBounds2D(), 1.0);
  }

  /**
   * Static, so it needs no renderer instance. The secondary grid paints first, the main grid over
   * it, and the axes with arrow heads last.
   */
  public static void paintGrid(Graphics2D g, ISpace space, FrameStyle style) {

    boolean axisVisible = style.isDrawAxis(),
        mainGridVisible = style.isDrawMainGrid(),
        secondaryGridVisible = style.isDrawSecondaryGrid(),
        borderVisible = style.isDrawBounds();

    // The bounds flag counts here because border ticks and labels are drawn by the grid methods.
    if (!(axisVisible || mainGridVisible
        || secondaryGridVisible || borderVisible)) {
      return;
    }
    boolean axisLabels = style.isLabelAxisTicks(),
        borderLabels = style.isLabelBorderTicks();

    Font labelFont = style.getLabelsFont();

    // Ticks share the axis colour.
    Color labelColor = style.getLabelsColor(),
        axisColor = style.getAxisColor(),
        tickColor = axisColor,
        mainGridColor = style.getMainGridColor(),
        secondaryGridColor = style.getSecondaryGridColor();

    Rectangle2D frame = space.getFrame(),
        screenBounds = space.toScreen(frame);

    LineType axisStyle = style.getAxisStyle();

    double mainGridX = style.getMainGridX(),
        mainGridY = style.getMainGridY();

    double mainGridUnitX = style.getMainGridUnitX(),
        mainGridUnitY = style.getMainGridUnitY();
    String mainGridSymbolX = style.getMainGridUnitXSymbol(),
        mainGridSymbolY = style.getMainGridUnitYSymbol();
    double secondaryGridX = style.getSecondaryGridX(),
        secondaryGridY = style.getSecondaryGridY();

    double secondaryGridUnitX = style.getSecondaryGridUnitX(),
        secondaryGridUnitY = style.getSecondaryGridUnitY();
    String secondaryGridSymbolX = style.getSecondaryGridUnitXSymbol(),
        secondaryGridSymbolY = style.getSecondaryGridUnitYSymbol();

    // The secondary grid is drawn only if one cell is more than 3 pixels in both directions. It
    // never gets labels (both label flags are false), always uses a hairline stroke, and has
    // 3-pixel ticks.
    if (isLargeEnough(space, secondaryGridX, secondaryGridY)) {
      paintVerticalGrid(g, space, frame, screenBounds,
                        secondaryGridVisible,
                        secondaryGridX,
                        secondaryGridUnitX, secondaryGridSymbolX,
                        secondaryGridColor,
                        RenderUtils.HAIRLINE_STROKE,
                        labelFont, tickColor,
                        style.isDrawSecondaryAxisTicks() && axisVisible,
                        style.isDrawSecondaryBorderTicks() && borderVisible,
                        false, false, labelColor, 3);
      paintHorizontalGrid(g, space, frame, screenBounds,
                          secondaryGridVisible,
                          secondaryGridY,
                          secondaryGridUnitY, secondaryGridSymbolY,
                          secondaryGridColor,
                          RenderUtils.HAIRLINE_STROKE,
                          labelFont, tickColor,
                          style.isDrawSecondaryAxisTicks() && axisVisible,
                          style.isDrawSecondaryBorderTicks() && borderVisible,
                          false, false, labelColor, 3);
    }

    // Main grid, also only when its cell exceeds 3 pixels. It uses 6-pixel ticks, and labels
    // appear when labels are enabled and either the grid lines or the matching ticks are shown.
    if (isLargeEnough(space, mainGridX, mainGridY)) {
      Stroke mainGridStroke = RenderUtils.strokeFor(style.getMainGridStyle());
      paintVerticalGrid(g, space, frame, screenBounds, mainGridVisible,
                        mainGridX,
                        mainGridUnitX,
                        mainGridSymbolX, mainGridColor, mainGridStroke,
                        labelFont, tickColor,
                        style.isDrawAxisTicks() && axisVisible,
                        style.isDrawBorderTicks() && borderVisible,
                        (
                        (mainGridVisible || style.actuallyDrawAxisTicks()) && axisLabels),
                        ((
                        mainGridVisible || style.actuallyDrawBorderTicks()) && borderLabels),
                        labelColor, 6);
      paintHorizontalGrid(g, space, frame, screenBounds, mainGridVisible,
                          mainGridY,
                          mainGridUnitY,
                          mainGridSymbolY, mainGridColor, mainGridStroke,
                          labelFont, tickColor,
                          style.isDrawAxisTicks() && axisVisible,
                          style.isDrawBorderTicks() && borderVisible,
                          (
                          mainGridVisible || (
                          axisVisible && style.isDrawAxisTicks())) && axisLabels,
                          (
                          mainGridVisible || (
                          style.isDrawBorderTicks() && borderVisible)) &&
                          borderLabels,
                          labelColor, 6);

    }

    /* paint axis if needed */
    Line2D tempLine = new Line2D.Double(0, 0, 0, 0);

    /* paint Y axis */
    if (axisVisible) {
      // Colour and stroke set here also serve the X axis block below, which sets neither. Worked
      // example: with the top edge at screen y 0 and the bottom edge at 400, the shaft runs from
      // 390 to 17, and the head point is then moved to 10, 7 pixels past the shaft end, pointing
      // along (0, -1).
      g.setColor(axisColor);
      RenderUtils.applyStroke(axisStyle, g);
      Point2D topPoint = space.toScreen(0, frame.getMaxY()),
          bottomPoint = space.toScreen(0, frame.getMinY());
      bottomPoint.setLocation(bottomPoint.getX(), bottomPoint.getY() - 10);
      topPoint.setLocation(topPoint.getX(), topPoint.getY() + 10 + 7);
      tempLine.setLine(bottomPoint, topPoint);
      g.draw(tempLine);
      topPoint.setLocation(topPoint.getX(), topPoint.getY() - 7);
      g.fill(ArrowRenderer.createRoundedHead(topPoint, 0, -1, 5, 15));
    }

    /* paint X axis */
    if (axisVisible) {
      // The shaft starts 10 pixels in from the left edge and stops 17 pixels short of the right
      // edge; the head point then moves to 10 pixels short of the edge and points along (1, 0).
      Point2D leftPoint = space.toScreen(frame.getMinX(), 0),
          rightPoint = space.toScreen(frame.getMaxX(), 0);
      leftPoint.setLocation(leftPoint.getX() + 10, leftPoint.getY());
      rightPoint.setLocation(rightPoint.getX() - 10 - 7, rightPoint.getY());
      tempLine.setLine(leftPoint, rightPoint);
      g.draw(tempLine);
      rightPoint.setLocation(rightPoint.getX() + 7, rightPoint.getY());
      g.fill(ArrowRenderer.createRoundedHead(rightPoint, 1, 0, 5, 15));
    }

  }

  /**
   * Marks every multiple of step along x in two passes: the positive values starting from step,
   * then the negative ones starting from minus step. Zero is drawn once at the end. Step must be
   * positive; with zero the loops never advance.
   */
  private static void paintVerticalGrid(Graphics2D g, ISpace space,
                                        Rectangle2D frame,
                                        Rectangle2D screenBounds,
                                        boolean drawLines, double step,
                                        double unit, String unitSymbol,
                                        Color gridColor, Stroke gridStroke,
                                        Font labelFont, Color tickColor,
                                        boolean drawAxisTicks,
                                        boolean drawBorderTicks,
                                        boolean drawAxisLabels,
                                        boolean drawBorderLabels,
                                        Color labelColor,
                                        int ticksSize)
  {
    g.setFont(labelFont);
    Line2D tempLine = new Line2D.Double(0, 0, 0, 0);
    // One format serves every label in this call; each label shows x divided by unit.
    Format format = createTickFormat(step, unitSymbol);

    // Positive pass start: step itself if it exceeds the frame minimum, otherwise the first
    // multiple strictly above minX; step 2 and minX 5 give (floor(2.5) + 1) * 2 = 6.
    double x;

    /* for positive Ox */
    if (step > frame.getMinX()) {
      x = step;
    } else {
      x = (Math.floor(frame.getMinX() / step) + 1) * step;
    }
    for (; x <= frame.getMaxX(); x += step) {
      if (drawLines) {
        g.setColor(gridColor);
        g.setStroke(gridStroke);
        tempLine.setLine(space.toScreen(x, frame.getMaxY()),
                         space.toScreen(x, frame.getMinY()));
        g.setColor(gridColor);
        g.draw(tempLine);
      }

      // Axis ticks and axis labels sit on the x axis (y = 0) at this mark, whatever the frame's
      // vertical range.
      Point2D p = space.toScreen(x, 0);
      String tickLabelValue = format.format(x / unit);
      if (drawAxisTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX(), p.getY() - ticksSize,
                         p.getX(), p.getY() + ticksSize);
        g.draw(tempLine);
      }
      // ticksSize / 2 is integer division, so the offset is 3 for 6-pixel ticks and 1 for 3-pixel
      // ticks.
      if (drawAxisLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      p.getY() + ticksSize / 2 + 2,
                                      1);
      }
      // Border ticks point inward from both the top and bottom edges of the screen bounds, each
      // ticksSize long.
      if (drawBorderTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX(), screenBounds.getMinY(),
                         p.getX(), screenBounds.getMinY() + ticksSize);
        g.draw(tempLine);
        tempLine.setLine(p.getX(), screenBounds.getMaxY(),
                         p.getX(), screenBounds.getMaxY() - ticksSize);
        g.draw(tempLine);
      }
      // Each value is labelled at both edges with different alignment codes, so there are two
      // copies per mark.
      if (drawBorderLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      screenBounds.getMinY() + (ticksSize / 2) + 2,
                                      1);
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      screenBounds.getMaxY() - (ticksSize / 2) - 2,
                                      2);
      }
    }

    /* for negative Ox */
    if (-step < frame.getMaxX()) {
      // Negative pass start: minus step if it is below maxX, otherwise the largest multiple not
      // above maxX; step 2 and maxX -5 give floor(-2.5) * 2 = -6.
      x = -step;
    } else {
      x = Math.floor(frame.getMaxX() / step) * step;
    }
    // Mirrors the positive pass, stepping down to minX inclusive.
    for (; x >= frame.getMinX(); x -= step) {
      if (drawLines) {
        g.setColor(gridColor);
        g.setStroke(gridStroke);
        tempLine.setLine(space.toScreen(x, frame.getMaxY()),
                         space.toScreen(x, frame.getMinY()));
        g.setColor(gridColor);
        g.draw(tempLine);
      }

      Point2D p = space.toScreen(x, 0);
      String tickLabelValue = format.format(x / unit);
      if (drawAxisTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX(), p.getY() - ticksSize,
                         p.getX(), p.getY() + ticksSize);
        g.draw(tempLine);
      }
      if (drawAxisLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      p.getY() + ticksSize / 2 + 2,
                                      1);
      }
      if (drawBorderTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX(), screenBounds.getMinY(),
                         p.getX(), screenBounds.getMinY() + ticksSize);
        g.draw(tempLine);
        tempLine.setLine(p.getX(), screenBounds.getMaxY(),
                         p.getX(), screenBounds.getMaxY() - ticksSize);
        g.draw(tempLine);
      }
      if (drawBorderLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      screenBounds.getMinY() + (ticksSize / 2) + 2,
                                      1);
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() + ticksSize / 2,
                                      screenBounds.getMaxY() - (ticksSize / 2) - 2,
                                      2);
      }
    }

    /* draw axis */
    Point2D center = space.toScreen(0, 0);
    // The zero line and its "0" axis label appear only when grid lines are drawn. Zero's border
    // ticks and labels depend only on their own flags, with the labels nested under the ticks.
    if (drawLines) {
      g.setColor(gridColor);
      g.setStroke(gridStroke);
      tempLine.setLine(space.toScreen(0, frame.getMaxY()),
                       space.toScreen(0, frame.getMinY()));
      g.setColor(gridColor);
      g.draw(tempLine);

      if (drawAxisLabels) {
        // XXX unit symbol ? no need for zero..
        RenderUtils.drawAlignedString(g, labelFont, labelColor, "0",
                                      center.getX() - (ticksSize / 2) - 2,
                                      center.getY() + (ticksSize / 2) + 2,
                                      9);
      }
    }
    if (drawBorderTicks) {
      g.setColor(tickColor);
      g.setStroke(RenderUtils.NORMAL_STROKE);
      tempLine.setLine(center.getX(), screenBounds.getMinY(),
                       center.getX(), screenBounds.getMinY() + ticksSize);
      g.draw(tempLine);
      tempLine.setLine(center.getX(), screenBounds.getMaxY(),
                       center.getX(), screenBounds.getMaxY() - ticksSize);
      g.draw(tempLine);
      if (drawBorderLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, "0",
                                      (center.getX() + (ticksSize / 2)),
                                      screenBounds.getMinY() + (ticksSize / 2) + 2,
                                      1);
        RenderUtils.drawAlignedString(g, labelFont, labelColor, "0",
                                      (center.getX() + (ticksSize / 2)),
                                      screenBounds.getMaxY() - (ticksSize / 2) - 2,
                                      2);
      }
    }
  }

  /**
   * Same two-pass scheme along y. Lines span the full width, ticks cross the y axis and sit on the
   * left and right edges, and axis labels go to the left of the axis.
   */
  private static void paintHorizontalGrid(Graphics2D g, ISpace space,
                                          Rectangle2D frame,
                                          Rectangle2D screenBounds,
                                          boolean drawLines, double step,
                                          double unit, String unitSymbol,
                                          Color gridColor, Stroke gridStroke,
                                          Font labelFont, Color tickColor,
                                          boolean drawAxisTicks,
                                          boolean drawBorderTicks,
                                          boolean drawAxisLabels,
                                          boolean drawBorderLabels,
                                          Color labelColor,
                                          int ticksSize)
  {
    g.setFont(labelFont);
    Format format = createTickFormat(step, unitSymbol);

    Line2D tempLine = new Line2D.Double(0, 0, 0, 0);

    // Start values follow the vertical grid: for step 2 and minY 5 the first positive mark is 6;
    // for maxY -5 the first negative mark is -6.
    double y;

    /* for positive Oy */
    if (step > frame.getMinY()) {
      y = step;
    } else {
      y = (Math.floor(frame.getMinY() / step) + 1) * step;
    }
    for (; y <= frame.getMaxY(); y += step) {
      if (drawLines) {
        g.setColor(gridColor);
        g.setStroke(gridStroke);
        tempLine.setLine(space.toScreen(frame.getMaxX(), y),
                         space.toScreen(frame.getMinX(), y));
        g.setColor(gridColor);
        g.draw(tempLine);
      }

      // Marks are anchored on the y axis (x = 0) for axis ticks and labels.
      Point2D p = space.toScreen(0, y);
      String tickLabelValue = format.format(y / unit);
      if (drawAxisTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX() - ticksSize, p.getY(),
                         p.getX() + ticksSize, p.getY());
        g.draw(tempLine);
      }
      if (drawAxisLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() - (ticksSize / 2 + 2),
                                      p.getY() - ticksSize / 2,
                                      10);
      }
      if (drawBorderTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(screenBounds.getMinX(), p.getY(),
                         screenBounds.getMinX() + ticksSize, p.getY());
        g.draw(tempLine);
        tempLine.setLine(screenBounds.getMaxX(), p.getY(),
                         screenBounds.getMaxX() - ticksSize, p.getY());
        g.draw(tempLine);
      }

      // Left and right edge labels use alignment codes 2 and 10.
      if (drawBorderLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      screenBounds.getMinX() + ticksSize / 2 + 2,
                                      p.getY() - ticksSize / 2,
                                      2);
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      screenBounds.getMaxX() - (ticksSize / 2) - 2,
                                      p.getY() - ticksSize / 2,
                                      10);
      }
    }

    /* for negative Oy */
    if (-step < frame.getMaxY()) {
      y = -step;
    } else {
      y = Math.floor(frame.getMaxY() / step) * step;
    }
    // Negative pass, stepping down to minY inclusive.
    for (; y >= frame.getMinY(); y -= step) {
      if (drawLines) {
        g.setColor(gridColor);
        g.setStroke(gridStroke);
        tempLine.setLine(space.toScreen(frame.getMaxX(), y),
                         space.toScreen(frame.getMinX(), y));
        g.setColor(gridColor);
        g.draw(tempLine);
      }

      Point2D p = space.toScreen(0, y);
      String tickLabelValue = format.format(y / unit);
      if (drawAxisTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(p.getX() - ticksSize, p.getY(),
                         p.getX() + ticksSize, p.getY());
        g.draw(tempLine);
      }
      if (drawAxisLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      p.getX() - (ticksSize / 2) - 2,
                                      p.getY() - ticksSize / 2,
                                      10);
      }
      if (drawBorderTicks) {
        g.setColor(tickColor);
        g.setStroke(RenderUtils.NORMAL_STROKE);
        tempLine.setLine(screenBounds.getMinX(), p.getY(),
                         screenBounds.getMinX() + ticksSize, p.getY());
        g.draw(tempLine);
        tempLine.setLine(screenBounds.getMaxX(), p.getY(),
                         screenBounds.getMaxX() - ticksSize, p.getY());
        g.draw(tempLine);
      }

      if (drawBorderLabels) {
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      screenBounds.getMinX() + ticksSize / 2 + 2,
                                      p.getY() - ticksSize / 2,
                                      2);
        RenderUtils.drawAlignedString(g, labelFont, labelColor, tickLabelValue,
                                      screenBounds.getMaxX() - (ticksSize / 2) - 2,
                                      p.getY() - ticksSize / 2,
                                      10);
      }
    }

    // The zero line here carries no axis label, so the origin's axis "0" comes only from the
    // vertical pass.
    if (drawLines) {
      /* paint axis component */
      g.setColor(gridColor);
      g.setStroke(gridStroke);
      tempLine.setLine(space.toScreen(frame.getMaxX(), 0),
                       space.toScreen(frame.getMinX(), 0));
      g.setColor(gridColor);
      g.draw(tempLine);
    }
    Point2D center = space.toScreen(0, 0);
    if (drawBorderTicks) {
      g.setColor(tickColor);
      g.setStroke(RenderUtils.NORMAL_STROKE);
      tempLine.setLine(screenBounds.getMinX(), center.getY(),
                       screenBounds.getMinX() + ticksSize, center.getY());
      g.draw(tempLine);
      tempLine.setLine(screenBounds.getMaxX(), center.getY(),
                       screenBounds.getMaxX() - ticksSize, center.getY());
      g.draw(tempLine);
    }
    // Unlike the vertical pass, zero's border labels here do not depend on drawBorderTicks.
    if (drawBorderLabels) {
      RenderUtils.drawAlignedString(g, labelFont, labelColor, "0",
                                    screenBounds.getMinX() + ticksSize / 2 + 2,
                                    center.getY() - ticksSize / 2,
                                    2);
      RenderUtils.drawAlignedString(g, labelFont, labelColor, "0",
                                    screenBounds.getMaxX() - (ticksSize / 2) - 2,
                                    center.getY() - ticksSize / 2,
                                    10);
    }
  }
  
  /**
   * Chooses a DecimalFormat pattern from the decimal exponent of step and appends the unit symbol
   * (none when null) to the positive and negative subpatterns. The negative subpattern carries its
   * own leading minus character.
   */
  private static Format createTickFormat(double step, String unitSymbol) {
    if (unitSymbol == null) {
      unitSymbol = "";
    }
    String labelFormat;
    // Examples: 10000 gives exponent 4 and scientific form; 20 gives 1 with mantissa 2, so
    // integers; 2.5 gives 0 with mantissa 2.5, so up to three decimals; 0.5 gives -1, so one to
    // three decimals; 0.0005 gives -4 and scientific form.
    int powerOfStep = (int)Math.floor(Math.log10(step));
    if (powerOfStep > 3) {
      labelFormat = "0.0#E0" + unitSymbol + ";–0.0#E0" + unitSymbol;
    } else if (powerOfStep >= 0) {
      double d = step / Math.pow(10, powerOfStep);
      if ((int) d == d) {
        labelFormat = "0" + unitSymbol + ";–0" + unitSymbol;
      } else {
        labelFormat = "0.###" + unitSymbol + ";–0.###" + unitSymbol;
      }
    } else if (powerOfStep > -3) {
      labelFormat = "0.0##" + unitSymbol + ";–0.0##" + unitSymbol;
    } else {
      labelFormat = "0.0#E0" + unitSymbol + ";–0.0#E0" + unitSymbol;
    }
    return new DecimalFormat(labelFormat);
  }

  /**
   * Scales one grid cell to screen size; a 4 by 10 pixel cell passes, 3 by 10 fails.
   */
  private static boolean isLargeEnough(ISpace space, double cellWidth,
                                       double cellHeight)
  {
    ScreenSize s = space.scaleToScreen(cellWidth, cellHeight);
    return  (s.width > 3) && (s.height > 3);
  }

  /**
   * Forwards to getFrameBounds after casting.
   */
  public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext l) {
    return getFrameBounds((IFrameObject)object, sheet, l);
  }

  /**
   * Forwards to paintFrame after casting.
   */
  public void paint(ISheet sheet, ICanvasObject object, Graphics2D g, PaintContext p, BoundsContext l) {
    paintFrame(sheet, (IFrameObject)object, g, p, l);
  }

  /**
   * Orders by z order weighted by 10, minus the difference in proximity class. With equal z order,
   * classes 5 and 2 give -3, so the higher class sorts first and the lower class paints on top.
   * With z order 1 and classes 2 and 5 the result is 10 + 3 = 13.
   */
  public static final Comparator PROXIMITY_COMPARATOR
      = new Comparator() {
        public int compareProximity(ICanvasObject c1, ICanvasObject c2) {
          return 10 * RenderUtils.Z_ORDER_COMPARATOR.compare(c1, c2) -
              (c1.getController().getProximityClass() - c2.getController()
              .getProximityClass());
        }
        public int compare(Object o, Object o1) {
          return compareProximity((ICanvasObject)o, (ICanvasObject)o1);
        }
      };

  /**
   * A higher priority sorts later, so it paints on top; the values are distinct powers of two
   * except GENERAL at 0.
   */
  public enum Status {
    GENERAL(0),
    SELECTED(2),
    ROLLOVERED(4),
    HIGHLIGHTED(8);

    private final int priority;

    Status(int priority) {
      this.priority = priority;
    }
  }

  /**
   * Sort record for one child: it remembers every status applied and the highest one, and whether
   * the child is itself a frame.
   */
  private static final class SortEntry implements Comparable {

    private final ICanvasObject object;
    private final boolean isFrame;
    /**
     * Every entry starts with GENERAL, so the set is never empty and the flag lookups in
     * paintObjects stay valid.
     */
    private final EnumSet statuses = EnumSet.of(Status.GENERAL);
    private Status topStatus = Status.GENERAL;

    SortEntry(ICanvasObject obj) {
      object = obj;
      isFrame = obj instanceof IFrameObject;
    }

    /**
     * Only a higher priority replaces topStatus; adding HIGHLIGHTED and then SELECTED leaves
     * HIGHLIGHTED.
     */
    public void addStatus(Status status) {
      statuses.add(status);
      if (topStatus.priority < status.priority) {
        topStatus = status;
      }
    }

    /**
     * Different sort statuses compare by priority difference, so SELECTED (2) against HIGHLIGHTED
     * (8) gives -6 and the selected entry paints first. Equal GENERAL or SELECTED statuses fall
     * back to z order; equal ROLLOVERED or HIGHLIGHTED statuses use the proximity comparator.
     */
    public int compareWith(SortEntry entry) {
      Status s = effectiveStatus();
      Status otherS = entry.effectiveStatus();
      if (s == otherS) {
        switch (s) {
          case GENERAL:
          case SELECTED:
            return RenderUtils.Z_ORDER_COMPARATOR.compare(object, entry.object);
          default:
            return PROXIMITY_COMPARATOR.compare(object, entry.object);
        }
      }
      return s.priority - otherS.priority;
    }

    /**
     * Frames are lifted to no higher layer, so a selected or highlighted nested frame stays among
     * the general entries in z order.
     */
    private Status effectiveStatus() {
      // nested frames always sort with the general status
      if (isFrame) {
        return Status.GENERAL;
      }
      return topStatus;
    }

    /**
     * Casts, so the list must hold only SortEntry values.
     */
    public int compareTo(Object o) {
      return compareWith((SortEntry) o);
    }
  }
}
