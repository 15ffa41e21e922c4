package editing;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

/**
 * The frame an inline editor sits in on the canvas: its bounds, whether a point touches it, and
 * the listener told when the frame moves.
 */
public interface EditorBorder {
	/**
	 * Registers the listener told whenever this frame moves or resizes.
	 */
	void attachToEditor(LocationListener locationListener);

	Rectangle2D getBounds();

	boolean isInBorder(Point point);
}
