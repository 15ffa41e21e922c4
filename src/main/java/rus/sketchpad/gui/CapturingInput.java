package rus.sketchpad.gui;

/**
 * An input that can take the object gatherer of its dialog to pick objects on the canvas.
 */
public interface CapturingInput {

    /**
     * Takes the dialog's gatherer for this input.
     */
    void startCapture();

    /**
     * Gives the gatherer back.
     */
    void releaseCapture();
}
