package rus.sketchpad.view;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The canvas as inline editors see it: they put themselves on it and take themselves off again.
 */
public interface SketchCanvas {
    /**
     * Puts an editor over the drawing; it stays until removeInlineEditor.
     */
    void addInlineEditor(JComponent editor);

    /**
     * Takes off an editor put on by addInlineEditor.
     */
    void removeInlineEditor(JComponent editor);

    Cursor getCursor();

    /**
     * Part of the drawing currently visible in the viewport.
     */
    Rectangle2D getVisibleRectangle();

    /**
     * Null in SheetCanvas while no component is attached.
     */
    JComponent getComponent();
}
