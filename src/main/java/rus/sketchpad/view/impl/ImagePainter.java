package rus.sketchpad.view.impl;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;

/**
 * Draws images onto a canvas graphics context, and may keep per-image caches that clear()
 * releases.
 */
public interface ImagePainter {

  /**
   * Paints the image at the given point.
   *
   * @param g
   * @param image
   * @param curPoint
   */
  void paint(Graphics2D g, Image image, Point2D curPoint);

  /**
   * Releases all cached images.
   */
  void clear();


}
