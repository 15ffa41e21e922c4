package rus.sketchpad.view.renderers;

import java.awt.geom.GeneralPath;

import rus.sketchpad.view.styles.CurveStyle;

/**
 * Snapshot of a curve given as a path in logical coordinates.
 */
public class PathShapeRenderer extends ShapeRenderer {
    /**
     * Only the path is copied here; the style is handed to the superclass as given.
     */
    public PathShapeRenderer(GeneralPath path, CurveStyle style) {
        // a copy, so later changes of the caller's path do not move the snapshot
        super((GeneralPath) path.clone(), style);
    }
}
