package rus.sketchpad.model;

import rus.sketchpad.storage.ConstructionDefaults;

/**
 * Metadata about the objects of one factory: parents, movement, casts and templates.
 */
public interface IObjectMetadata extends IParentsMetadata {

	/**
	 * The factory whose objects this metadata describes.
	 */
	public ICanvasObjectFactory factory();

	public IObjectMovementMetadata getMovementMetadata(ICanvasObject object);

	/** @return the object seen as targetType, or null */
	public Object castAs(ICanvasObject object, Class targetType);

	/**
	 * The template in defaults that matches the object.
	 */
	public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject object);
}
