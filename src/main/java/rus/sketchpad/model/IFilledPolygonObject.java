package rus.sketchpad.model;

import java.util.List;

/**
 * A filled polygon given by its vertices.
 */
public interface IFilledPolygonObject extends IAreaObject {
	/** the vertices (IPointObject) */
	public List getPoints();
}
