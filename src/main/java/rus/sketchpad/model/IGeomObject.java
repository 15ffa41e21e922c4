package rus.sketchpad.model;

/**
 * A geometric canvas object.
 */
public interface IGeomObject extends ICanvasObject {
}
