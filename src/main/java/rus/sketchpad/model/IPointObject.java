package rus.sketchpad.model;

/**
 * A geometric point that can be labeled and localized.
 */
public interface IPointObject extends IGeomObject, ILabelable, ILocalizable {

    /**
     *
     * @return Vector representing point location
     */
    public Vector2D getVector();

}
