package rus.sketchpad.view;

/**
 * Style of a canvas object; see {@link IStyle}.
 */
public interface CanvasStyle extends IStyle {
    /**
     * A copy that can be changed without changing this style.
     */
    CanvasStyle clone();
}
