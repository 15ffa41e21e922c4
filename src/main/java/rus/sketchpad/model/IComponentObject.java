package rus.sketchpad.model;

import rus.sketchpad.model.impl.decorative.components.ComponentBorder;

/**
 * A component (text, button, slider ...) placed on a sheet.
 */
public interface IComponentObject extends ISimpleComponentObject {
	public ComponentBorder getComponentBorder();
}
