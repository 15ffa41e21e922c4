package rus.sketchpad.model;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

/**
 * A decorative object placed by its origin in the space it is attached to, showing rich text.
 */
public interface ISimpleComponentObject extends IDecorativeObject, ILocalizable {

	/**
	 * Context tag used when naming things inside a component object.
	 */
	public static final String CONTEXT_OF = "in context of component object";

	/**
	 *
	 * @return vector that originates from the origin of the space that this object
	 *         is attached to. 
	 */
	public Vector2D getOrigin();


	/**
	 *
	 * @param origin vector that originates from the origin of the space that this object
	 *         is attached to.
	 */
	public void setOrigin(Vector2D origin);


	/**
	 *
	 * @return component context resolver
	 */
	public NamesResolver getNamesResolver();

	/**
	 *
	 * @return component context object formatter
	 */
	public ObjectFormatter getObjectFormatter();

	/**
	 * @return component text
	 */
	public RichText getText();

	/**
	 * Shifts the object by the given vector.
	 *
	 * @param shift shift vector
	 */
    public void shiftLocation(Vector2D shift);


}
