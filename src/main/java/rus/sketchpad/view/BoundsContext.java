package rus.sketchpad.view;

/**
 * The view that objects are painted on and measured for.
 */
public interface BoundsContext extends IView {
}
