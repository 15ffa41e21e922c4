package adapters;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import editing.EditorBorder;
import editing.LocationListener;

import rus.sketchpad.model.impl.decorative.components.ComponentBorder;

/**
 * Shows the border of a text component on the canvas to an inline editor: the editor takes the
 * place of the component's inner rectangle.
 */
public class BorderAdapter implements EditorBorder {

    private final ComponentBorder border;

    private LocationListener locationListener;

    public BorderAdapter(ComponentBorder border) {
        this.border = border;
    }

    /**
     * Only one editor is told of moves. A second call replaces the earlier listener.
     */
    public void attachToEditor(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Tells the attached editor that the component has moved or changed its size.
     */
    public void locationChanged() {
        // A move before an editor is attached is ignored.
        if (locationListener != null) {
            locationListener.locationChanged();
        }
    }

    /**
     * The editor covers the inner rectangle, not the whole component with its border.
     */
    public Rectangle2D getBounds() {
        return border.getInnerRectangle();
    }

    public boolean isInBorder(Point point) {
        return border.touchesBorder(point);
    }

    public ComponentBorder getComponentBorder() {
        return border;
    }
}
