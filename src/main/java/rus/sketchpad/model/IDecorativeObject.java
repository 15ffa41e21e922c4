package rus.sketchpad.model;

/**
 * A canvas object that decorates a sheet (text, button, image ...) rather than being geometry.
 */
public interface IDecorativeObject extends ICanvasObject {
}
