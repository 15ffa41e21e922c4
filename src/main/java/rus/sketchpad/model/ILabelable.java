package rus.sketchpad.model;

import richtext.RichText;

/**
 * An object that labels can be attached to.
 */
public interface ILabelable extends ICanvasObject {

	/**
	 * Text held by the object; setLabel replaces it.
	 */
	public RichText getLabel();

	public void setLabel(RichText label);

	/**
	 * Places the label near the given point of this object.
	 */
	public void stickLabel(ILabelObject label, Vector2D position, double distance);
}
