/*
 * A label whose text, origin and own visibility are read apart from its parent ILabelable; it is
 * drawn through a TextComponent.
 */
package rus.sketchpad.model;

import richtext.RichText;
import richtext.TextComponent;

/**
 * A label of an ILabelable.
 */
public interface ILabelObject extends ICanvasObject {

	public RichText getLabelText();

	public ILabelable getParent();

	public Vector2D getOrigin();

	public Visibility getOwnVisibility();

	public TextComponent getRenderer();
}
