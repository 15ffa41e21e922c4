package rus.sketchpad.model;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;

/**
 * A frame that is itself a canvas object.
 */
public interface IFrameObject extends IFrame, ICanvasObject {

	/** attaches the root frame to a sheet */
	public void attach(ISheet sheet);

	public void addFrame(IFrameObject frame);

	public void removeFrame(IFrameObject frame);

	public ComponentBorder getBorder();

	public String getTitle();

	public void setTitle(String title);

	public Rectangle2D getFrameBounds();

	public void setFrameBounds(Rectangle2D bounds);

	public Vector2D getLocation();

	public void setLocation(Vector2D location);

	public void setSnapType(SnapType snapType);

	public void lockObjectChangedEvents();

	public void unlockObjectChangedEvents();

	public void dumpDependencies();

	/**
	 * @return the deepest frame of this frame's tree under the screen point, the topmost among
	 *         siblings; this frame when no child frame holds the point
	 */
	public default IFrameObject getFrame(Point point) {
		ISheet sheet = getSheet();
		// showHidden is false for a frame not attached to a sheet, whatever the settings.
		boolean showHidden = sheet != null && sheet.getSettings().isShowHidden();
		IFrameObject top = ModelHelpers.findTopFrame(this, point, showHidden);
		// A null from the search means no child frame holds the point, so this frame answers.
		return top != null ? top : this;
	}
}
