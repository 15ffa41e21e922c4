/*
 * Builds a GeneralPath from moveTo and lineTo points and returns it through getPath.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public interface PathBuilder2
{
	void moveTo(Point2D p);

	void lineTo(Point2D p);

	GeneralPath getPath();
}
