package rus.sketchpad.gui.mathml.views.decorators;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds decoration out of a set of raster images.
 * 
 */
public abstract class AbstractRasterDecorator implements Decorator {

  /**
   * Orientation values 0 to 3 share one space with Decorator's constants, so left and bottom reuse
   * the vertical and horizontal values.
   */
  public static final int RIGHT_DECORATION = 2;

  public static final int TOP_DECORATION = 3;

  public static int LEFT_DECORATION = Decorator.VERTICAL_DECORATION;

  public static final int BOTTOM_DECORATION = Decorator.HORIZONTAL_DECORATION;

  /**
   * Maps the names of images to image objects.
   */
  protected Map decorationImages;

  protected int decorationOrientation;

  protected float decorationAlignment;

  private final ImageObserver emptyObserver = new EmptyObserver();

  /**
   * @param decorationImages
   *          map, whose keys are the names of the images, and values are the
   *          images to be used in the decoration.
   * @param decorationOrientation
   *          - one of the orientation constants defined by this class.
   * @param decorationAlignment
   *          - number between 0 and 1, inclusive, determining the alignment of
   *          the decoration. It is used when there is more space available than
   *          needed to render the decoration.
   */
  protected AbstractRasterDecorator(Map decorationImages, int decorationOrientation, float decorationAlignment) {
    // Only checked when assertions are enabled; otherwise any int is stored as the orientation.
    assert (AbstractRasterDecorator.RIGHT_DECORATION == decorationOrientation
        || AbstractRasterDecorator.TOP_DECORATION == decorationOrientation
        || Decorator.VERTICAL_DECORATION == decorationOrientation || AbstractRasterDecorator.BOTTOM_DECORATION == decorationOrientation) : "Invalid orientation of decoration image!";

    // Wait for the images to be loaded.
    ImageCreationObserver observer = new ImageCreationObserver(new ArrayList(decorationImages.values()));
    // Every image is handed to the toolkit while this monitor is held, so a completion notify
    // cannot arrive before wait() releases it.
    Toolkit toolkit = Toolkit.getDefaultToolkit();

    // With no images, no observer would ever notify, so waiting must be skipped or the constructor
    // would block forever.
    if (!decorationImages.isEmpty()) {
      try {
        synchronized (this) {
          for (Iterator iter = decorationImages.values().iterator(); iter.hasNext();) {
            Image image = (Image) iter.next();
            if (toolkit.prepareImage(image, -1, -1, observer)) {
              // Already fully loaded; the observer will not be called for this image.
              while (observer.pendingImages.contains(image))
                observer.pendingImages.remove(image);
            }
          }

          // Released by ImageCreationObserver once every image has reported ALLBITS, or loading failed.
          while (!observer.pendingImages.isEmpty() && !observer.failed)
            wait();

          if (observer.failed) throw new RuntimeException("There was an error loading TeX decoration images.");
        }
      } catch (InterruptedException e) {
        throw new RuntimeException("Loading of decoration images was interrupted!");
      }
    }

    this.decorationImages = decorationImages;
    this.decorationOrientation = decorationOrientation;
    this.decorationAlignment = decorationAlignment;
  }

  /**
   * @see rus.sketchpad.gui.mathml.views.decorators.Decorator#getDecorationAlignment(java.awt.Graphics)
   */
  public float getDecorationAlignment(Graphics g) {
    return decorationAlignment;
  }

  protected Image getDecorationImage(String name) {
    return (Image) (decorationImages.get(name));
  }

  /**
   * Blocks until the toolkit knows the width; a negative width means not yet known.
   */
  protected int getDecorationImageWidth(String name) {
    Image image = getDecorationImage(name);

    try {
      synchronized (this) {
        // A fresh observer per query, so its width and height flags start false for this image.
        int width = image.getWidth(new ImageSizeObserver());

        while (width < 0) {
          // Woken by an ImageSizeObserver; the loop re-reads the width because notify may come
          // from another query.
          wait();

          width = image.getWidth(new ImageSizeObserver());
        }

        return width;
      }
    } catch (InterruptedException e) {
      throw new RuntimeException("There was an error retrieving size of decoration images!");
    }
  }

  /**
   * Same blocking scheme as getDecorationImageWidth, for the height.
   */
  protected int getDecorationImageHeight(String name) {
    Image image = getDecorationImage(name);

    try {
      synchronized (this) {
        int height = image.getHeight(new ImageSizeObserver());

        while (height < 0) {
          wait();

          height = image.getHeight(new ImageSizeObserver());
        }

        return height;
      }
    } catch (InterruptedException e) {
      throw new RuntimeException("There was an error retrieving size of decoration images!");
    }
  }

  protected void drawDecorationImage(String name, Graphics g, int x, int y) {
    Image image = getDecorationImage(name);
    // The images were fully loaded by the constructor, so no repaint callbacks are requested.
    g.drawImage(image, x, y, emptyObserver);
  }

  /**
   * Notifies the waiting decorator once all pending images are fully loaded.
   * Throws a <code>RuntimeException</code> if loading fails.
   */
  private class ImageCreationObserver implements ImageObserver {
    private Collection pendingImages;

    private boolean failed;

    public ImageCreationObserver(Collection pendingImages) {
      this.pendingImages = pendingImages;
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      if (null == img) return false;

      // Thrown on the toolkit's loading thread; the waiting constructor is woken and fails as well.
      if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
        synchronized (AbstractRasterDecorator.this) {
          failed = true;
          AbstractRasterDecorator.this.notify();
        }
        throw new RuntimeException("There was an error loading TeX decoration images.");
      }

      if (0 != (infoflags & ImageObserver.ALLBITS)) {
        synchronized (AbstractRasterDecorator.this) {
          // Removes every copy, since the same image can be stored under several names.
          while (pendingImages.contains(img))
            pendingImages.remove(img);

          // Only the last finished image wakes the constructor.
          if (pendingImages.isEmpty()) AbstractRasterDecorator.this.notify();
        }
      }

      // Returning false once ALLBITS is set stops further updates for that image.
      return (infoflags & ImageObserver.ALLBITS) == 0;
    }
  }

  /**
   * Notifies the waiting decorator once both width and height of the image are
   * known.
   */
  private class ImageSizeObserver implements ImageObserver {
    private boolean widthKnown;

    private boolean heightKnown;

    public ImageSizeObserver() {
      widthKnown = false;
      heightKnown = false;
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      if (0 != (infoflags & ImageObserver.WIDTH)) widthKnown = true;

      if (0 != (infoflags & ImageObserver.HEIGHT)) heightKnown = true;

      if (widthKnown && heightKnown) {
        synchronized (AbstractRasterDecorator.this) {
          AbstractRasterDecorator.this.notify();
        }
      }

      // Keeps receiving updates until both dimensions have been seen, possibly over several calls.
      return !(widthKnown && heightKnown);
    }
  }

  /**
   * Observer used when simply rendering the image; requests no further updates.
   */
  private class EmptyObserver implements ImageObserver {
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      return false;
    }
  }

}
