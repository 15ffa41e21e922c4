package rus.sketchpad.gui.mathml.views;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Outlines of view bounds for checking the layout of formula views; drawn only when the system
 * property "sketchpad.debug.bounds" is "true".
 */
public final class DebugUtils {
	public static final Color OUTER_BOUNDS_COLOR = Color.MAGENTA;

	/**
	 * This is read once when the class loads, so setting the property later has no effect.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("sketchpad.debug.bounds");

	private DebugUtils() {
	}

	public static void drawBounds(Graphics g, Shape bounds, Color color) {
		if (!ENABLED || null == bounds) {
			return;
		}
		// Callers must pass a Graphics2D. The colour is restored afterwards so the caller's
		// drawing colour is unchanged.
		final Graphics2D g2 = (Graphics2D) g;
		final Color old = g2.getColor();
		g2.setColor(color);
		g2.draw(bounds);
		g2.setColor(old);
	}
}
