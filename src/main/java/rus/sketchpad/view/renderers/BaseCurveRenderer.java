/*
 * Sets up a Graphics2D's color and stroke for drawing curves from a CurveStyle and RenderHints, in
 * two modes: a primary mode for the curve itself, and a slave mode that always uses the hints'
 * selected color with the normal stroke.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.styles.CurveStyle;

public abstract class BaseCurveRenderer implements IObjectRenderer
{
    public static void configureGraphPrimary(RenderHints hints, CurveStyle style, Graphics2D graph)
    {
        Color clr = hints.getColor(style.getColor());
        LineType lineType = style.getLineType();

        // When selected and not tracing, the style's own color is used as it is; otherwise clr,
        // the color the hints derive from the style, applies.
        if (hints.isSelected() && !hints.isTracing())
            graph.setColor(style.getColor());
        else
            graph.setColor(clr);

        PaintUtils.setStroke(lineType, graph);
    }

    public static void configureGraphSlave(RenderHints hints, CurveStyle style, Graphics2D graph)
    {
        graph.setColor(hints.getSelectedColor());
        graph.setStroke(PaintUtils.STROKE_NORMAL);
    }

    public Rectangle2D getBoundRectangle(ICanvasObject object, ISheet ctx, IView view)
    {
        return null;
    }

}
