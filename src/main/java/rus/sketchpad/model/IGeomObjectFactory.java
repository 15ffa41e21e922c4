package rus.sketchpad.model;

import app.transform.ObjectTransformer;

/**
 * Factory of geometric objects, which can be transformed.
 */
public interface IGeomObjectFactory extends ICanvasObjectFactory {
	/**
	 * The transformer used for the objects of this factory.
	 */
	public ObjectTransformer getObjectTransformer();
}
