package rus.sketchpad.model;

/**
 * A full circle.
 */
public interface ICircleObject extends IArcObject, ISmartable {
}
