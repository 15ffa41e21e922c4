/*
 * Shared base for the renderers: static helpers set the Graphics2D color and stroke for an
 * object's normal outline and for its selection halo, and a default getBounds returns null.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.styles.CurveStyle;

public abstract class BaseRenderer implements ObjectRenderer {

	// selected objects keep their own color, others use the context's display color
	public static void applyStyle(PaintContext paintContext, CurveStyle style, Graphics2D graphics){
		Color color = paintContext.toDisplayColor(style.getColor());
		LineType lineType = style.getLineType();
		if (paintContext.isSelected() && ! paintContext.isTracing() ) {
			graphics.setColor(style.getColor());
		} else {
			graphics.setColor(color);
		}
		RenderUtils.applyStroke(lineType, graphics);
	}

	/**
	 * The halo always uses the context's selected color with RenderUtils.NORMAL_STROKE, whatever
	 * the object's line type.
	 */
	public static void applySelectionStyle(PaintContext paintContext, CurveStyle style, Graphics2D graphics){
		graphics.setColor(paintContext.getSelectedColor());
		graphics.setStroke(RenderUtils.NORMAL_STROKE);
	}

    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext) {
        return null;
    }
}
