package rus.sketchpad.model;

import java.awt.geom.Area;

/**
 * A filled area.
 */
public interface IAreaObject extends IGeomObject {
	/**
	 * A java.awt.geom.Area of the fill, usable for hit tests and set operations.
	 */
	public Area area();
}
