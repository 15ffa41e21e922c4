package tex.tree;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.RenderTarget;

/**
 * Base for container views: it listens to its frame, so any frame change invalidates the cached
 * layout.
 */
public abstract class BlockView implements ChangeListener, Locator {
	protected final Container2 frame;
	protected final RenderTarget locator;
	/** The same render target as locator, under the name the container views use. */
	protected final RenderTarget context;
	protected final RenderHints hints;
	private transient Rectangle bounds;

	public BlockView(final Container2 frame, final RenderTarget locator) {
		this.frame = frame;
		this.locator = locator;
		this.context = locator;
		hints = new RenderHints();
		frame.addChangeListener(this);
	}

	/**
	 * Only records the bounds; subclasses paint, then call this so getBounds reflects the last
	 * paint.
	 */
	public void paint(final Graphics2D g, final Rectangle bounds) {
		this.bounds = bounds;
	}

	public Rectangle getBounds() {
		// Null until the first paint.
		return bounds;
	}

	public void setHints(final RenderHints newHints) {
		// Equal hints skip invalidation, so repeated calls with the same hints keep the layout.
		if (!hints.equals(newHints)) {
			hints.set(newHints);
			invalidate();
		}
	}

	/**
	 * Drops the cached layout; views that keep their layout in update get that called.
	 */
	protected void invalidate() {
		update();
	}

	protected void update() {
	}

	public void stateChanged(final ChangeEvent e) {
		invalidate();
	}
}
