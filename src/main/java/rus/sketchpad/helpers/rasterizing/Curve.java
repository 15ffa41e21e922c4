package rus.sketchpad.helpers.rasterizing;

/**
 * A sampled or analytic curve, seen through the parametric curve view.
 */
public interface Curve extends ParametricCurve {
}
