package rus.sketchpad.view;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;

/**
 * The interface of object renderer. This renderer should be able to draw object
 * of any supported type.
 */
public interface IObjectRenderer {
    /**
     * Distance in pixels between wrapper rectangle and corner adjusters.
     */
    int WRAPPERS_DISTANCE = 2;

    /**
     * Renders the object to the specified surface.
     *
     * @param context  the sheet that holds the object
     * @param object   the object to render
     * @param surface  the graphics where drawing takes place
     * @param graphics information about current rendering state
     * @param view     view to render to
     */
    void render(ISheet context, ICanvasObject object, Graphics2D surface, RenderHints graphics, IView view);

    /**
     * Returns bounding rectangle for the object. This may be smaller or bigger
     * then object's actual size
     *
     * @param object  the object to query
     * @param canvas  the canvas that holds the object
     * @param view    view to detect bounds on
     * @return the object's bounding rectangle
     */
    Rectangle2D getBoundRectangle(ICanvasObject object, ISheet canvas, IView view);
}
