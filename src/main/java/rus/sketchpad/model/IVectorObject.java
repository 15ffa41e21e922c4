package rus.sketchpad.model;

/**
 * A geometric vector given by its direction and its start point.
 */
public interface IVectorObject extends IGeomObject, ILabelable {

    /**
     * @return the vector
     */
    public Vector2D getVector();

    /**
     * @return start point of the vector
     */
    public Vector2D getOrigin();
}
