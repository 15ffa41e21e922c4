/*
 * Static helpers that turn a Locus of nodes into a GeneralPath and test a path against a
 * rectangle. Both builders walk the nodes through getNext and skip empty ones. A node becomes a
 * moveTo when its successor is missing or empty, or when both it and its successor have nonzero
 * flags; otherwise it becomes a lineTo. buildScreenPath maps each position through ISpace and
 * clamps it. buildPath keeps model coordinates cast to float.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.renderers.RenderUtils;

/**
 * Helpers for manipulating and showing paths.
 */
public class PathGeometry {

  private PathGeometry() {
  }

  public static GeneralPath buildScreenPath(Locus locus, ISpace spaceTransformer, double flatteness) {
    // The locus size is only the initial capacity. A flatness of exactly 0 selects the polyline
    // builder with flatness 1.0; any other value is passed to PathBuilder unchanged.
    GeneralPath screenPath = new GeneralPath(Path2D.WIND_NON_ZERO, locus.size());
    PathBuilder2 pathBuilder;

    if (0.0 == flatteness) {
      pathBuilder =
              new PolylinePathBuilder(screenPath, 1.0);
    } else {
      pathBuilder =
              new PathBuilder(screenPath, flatteness);
    }

    for (LocusNode node = locus.getFirstNode(); node != null; node = node.getNext()) {
      if (!node.isEmpty()) {
        Point2D screenPoint =
                spaceTransformer.toScreen(node.getPosition());
        // Clamping keeps extreme transformed coordinates within the renderer's bounds before they
        // enter the path.
        RenderUtils.clampToBounds(screenPoint);
        LocusNode nextNode = node.getSuccessor();
        if (nextNode == null || nextNode.isEmpty()) {
          pathBuilder.moveTo(screenPoint);
        } else if (0 != node.getFlags() && 0 != nextNode.getFlags()) {
          pathBuilder.moveTo(screenPoint);
        } else {
          pathBuilder.lineTo(screenPoint);
        }
      }
    }
    return pathBuilder.getPath();
  }

  public static GeneralPath buildPath(Locus locus, double flatteness) {
    GeneralPath screenPath = new GeneralPath(Path2D.WIND_NON_ZERO, locus.size());
    PathBuilder2 pathBuilder;

    if (0.0 == flatteness) {
      pathBuilder =
              new PolylinePathBuilder(screenPath, 1.0);
    } else {
      pathBuilder =
              new PathBuilder(screenPath, flatteness);
    }

    for (LocusNode node = locus.getFirstNode(); node != null; node = node.getNext()) {
      if (!node.isEmpty()) {
        Vector2D objectPoint =
                node.getPosition();
        Point2D.Float screenPoint =
                new Point2D.Float((float) objectPoint.x, (float) objectPoint.y);
        LocusNode nextNode = node.getSuccessor();
        if (nextNode == null || nextNode.isEmpty()) {
          pathBuilder.moveTo(screenPoint);
        } else if (0 != node.getFlags() && 0 != nextNode.getFlags()) {
          pathBuilder.moveTo(screenPoint);
        } else {
          pathBuilder.lineTo(screenPoint);
        }
      }
    }
    return pathBuilder.getPath();
  }

  /**
   * Tests only the points stored in the path, not the lines between them, and stops at the first
   * hit. A move-to point counts only through the first drawing segment after it. For bounds
   * (10,10,20,20), moveTo (15,15) followed by lineTo (100,100) gives true. A lone moveTo never
   * does.
   */
  public static boolean pathIntersects(GeneralPath path, Rectangle screenBounds) {
    PathIterator iterator = path.getPathIterator(null);
    float[] segmentPoints = new float[6];
    float[] lastMoveToPoint = new float[6];
    boolean hasMoveToPoint = false;
    boolean inside = false;

    while (!inside && !iterator.isDone()) {
      switch (iterator.currentSegment(segmentPoints)) {
        case PathIterator.SEG_MOVETO:
          hasMoveToPoint = true;
          System.arraycopy(segmentPoints, 0, lastMoveToPoint, 0, 6);
          break;
        case PathIterator.SEG_LINETO:
          if (screenBounds.contains(segmentPoints[0], segmentPoints[1])) {
            inside = true;
          } else if (hasMoveToPoint && screenBounds.contains(lastMoveToPoint[0], lastMoveToPoint[1])) {
            inside = true;
          } else {
            // A drawing segment that misses clears the move-to point, so that point is never
            // tested again for later segments.
            hasMoveToPoint = false;
          }
          break;
        case PathIterator.SEG_QUADTO:
          // Quadratic segments test their control point and their end point.
          if (screenBounds.contains(segmentPoints[0], segmentPoints[1]) ||
                  screenBounds.contains(segmentPoints[2], segmentPoints[3])) {
            inside = true;
          } else if (hasMoveToPoint && screenBounds.contains(lastMoveToPoint[0], lastMoveToPoint[1])) {
            inside = true;
          } else {
            hasMoveToPoint = false;
          }
          break;
        case PathIterator.SEG_CUBICTO:
          // Cubic segments test both control points and the end point.
          if (screenBounds.contains(segmentPoints[0], segmentPoints[1]) ||
                  screenBounds.contains(segmentPoints[2], segmentPoints[3]) ||
                  screenBounds.contains(segmentPoints[4], segmentPoints[5])) {
            inside = true;
          } else if (hasMoveToPoint && screenBounds.contains(lastMoveToPoint[0], lastMoveToPoint[1])) {
            inside = true;
          } else {
            hasMoveToPoint = false;
          }
          break;
        case PathIterator.SEG_CLOSE:
          break;
      }
      iterator.next();
    }
    return inside;
  }
}
