/*
 * Draws images onto a Swing component, keeping a translucent VolatileImage copy of each
 * non-accelerated image in a map keyed by the source image. paint picks the route from the cache
 * entry: a VolatileImage is drawn through drawCached, a null entry marks an image whose copy
 * failed with OutOfMemoryError and is drawn directly, and an image with no entry is drawn directly
 * if already accelerated or cached on first use otherwise. getCachedImage is the only place
 * entries are created, and clear flushes and drops them all.
 */
package rus.sketchpad.view.impl;

import gnu.trove.THashMap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Transparency;
import java.awt.geom.Point2D;
import java.awt.image.VolatileImage;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * paints through hardware-cache to apply high-speed hw-acceleration.
 */
final public class CachedImagePainter implements ImagePainter {

	/**
	 * Logs under the ImagePainter interface's name, not this class's name.
	 */
	private static final Log log = LogFactory.getLog(ImagePainter.class);

	private final JComponent canvas;
	/**
	 * Used only to block until an image's size is known, always under id 0.
	 */
	private final MediaTracker tracker;
	private final Map/*<Image,VolatileImage>*/ imageCache = new THashMap();

	public CachedImagePainter(JComponent canvas) {
		this.canvas = canvas;
		tracker = new MediaTracker(this.canvas);
	}

	public void paint(final Graphics2D g, Image image, Point2D curPoint) {
		VolatileImage imgVMem = (VolatileImage) imageCache.get(image);
		if (imgVMem != null ) {
			drawCached(g, image, curPoint);
		} else if (imgVMem == null && imageCache.containsKey(image) ) {
			// caching this image failed before (out of memory), draw it directly
			drawUncached(g, image, curPoint);
		} else {
			if (image.getCapabilities(canvas.getGraphicsConfiguration()).isAccelerated()) {
				drawUncached(g, image, curPoint);
			} else {
				drawCached(g, image, curPoint);
			}
		}
	}

	private void drawUncached(Graphics2D g, Image image, Point2D curPoint) {
		g.drawImage(image, (int)curPoint.getX(), (int)curPoint.getY(), canvas);
	}

	private void drawCached(Graphics2D g, Image image, Point2D curPoint) {
		// Repeats until a draw lands without the surface losing its contents, since a
		// VolatileImage can be lost mid-draw.
		VolatileImage vmi;
		do {
			vmi = getCachedImage(image, canvas, false);
			// Null means copying failed for lack of memory, so the source image is drawn instead.
			if (vmi == null) {
				drawUncached(g, image, curPoint);
				return;
			}
			int status = vmi.validate(canvas.getGraphicsConfiguration());
			switch (status) {
				// A restored or incompatible surface holds stale or unusable pixels, so it is
				// rebuilt and refilled.
				case VolatileImage.IMAGE_RESTORED:
					vmi = getCachedImage(image, canvas, true);
					break;
				case VolatileImage.IMAGE_INCOMPATIBLE:
					vmi = getCachedImage(image, canvas, true);
					break;
				default: // nop
			}
			drawUncached(g, vmi, curPoint);
		} while (vmi.contentsLost());
	}

	/**
	 * Creates a VolatileImage based on a passed gfxConf
	 */
	private VolatileImage getCachedImage(
			Image image,
			JComponent component,
			boolean forceRecreate) {
		try {
			// Negative sizes mean the image is still loading; the tracker wait blocks until it is
			// loaded so the copy gets real dimensions.
			int w = image.getWidth(component);
			int h = image.getHeight(component);
			if (w < 0 || h < 0) {
				tracker.addImage(image, 0);
				while (true) {
					try {
						tracker.waitForID(0);
						break;
					} catch (InterruptedException e) {
						// Clears the interrupt flag and waits again, so this keeps blocking until
						// loading finishes.
						Thread.interrupted();
					}
				}
				w = image.getWidth(component);
				h = image.getHeight(component);
			}
			GraphicsConfiguration graphicsConfiguration = component.getGraphicsConfiguration();
			VolatileImage vmi = (VolatileImage) imageCache.get(image);
			// A cached copy is reused as is only when no rebuild was requested, its contents are
			// intact and it validates as OK against the current configuration.
			if (vmi != null && !forceRecreate && !vmi.contentsLost() && vmi.validate(graphicsConfiguration) == VolatileImage.IMAGE_OK) {
				return vmi;
			}
			if (vmi == null || forceRecreate) {
				if (vmi != null) {
					vmi.flush();
				}
				// Translucent surfaces keep the source's alpha channel.
				vmi = graphicsConfiguration.createCompatibleVolatileImage(w, h, Transparency.TRANSLUCENT);
				imageCache.put(image, vmi);
				log.info("cached VMem dual for:" + image);
			}

			// copy image info from the heap-based image to the cached image
			do {
				vmi.validate(graphicsConfiguration);
				Graphics2D g2 = (Graphics2D) vmi.getGraphics();
				try {
					// Src replaces destination pixels instead of blending, so leftover surface
					// contents cannot show through transparent areas.
					g2.setComposite(AlphaComposite.Src);
					g2.drawImage(image, 0, 0, component);
				} finally {
					g2.dispose();
				}
			} while (vmi.contentsLost());
			return vmi;
		} catch (OutOfMemoryError e) {
			// The null entry tells later paint calls not to try caching this image again.
			imageCache.put(image, null);
			return null;
		}
	}

	/**
	 * @see ImagePainter#clear()
	 */
	public void clear() {
		for (Iterator i = imageCache.values().iterator(); i.hasNext();) {
			VolatileImage image = (VolatileImage) i.next();
			// entries of images that failed to cache are null
			if (image != null) {
				image.flush();
			}
		}
		imageCache.clear();
	}

}
