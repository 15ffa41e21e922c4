/*
 * Draws a function component through ComponentRenderer, then adds a legend to its left with one
 * short horizontal line for each plotted curve. The curves are the LocusObjects found among the
 * component's PRESENTATION dependency trackers, kept in the order they are met. Each line takes
 * its curve's line type and color, and the lines are spaced 10 units apart about the legend's
 * vertical center. getBounds merges the same legend rectangle into the base bounds. Both methods
 * get that rectangle from computeLegendBounds, so the area drawn and the area reported agree. The
 * TextComponent and ICanvasObject overloads cast to AbstractFunctionComponent.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import locus.LocusObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.CurveStyle;

public class PlotLegendRenderer extends ComponentRenderer
{
    /**
     * Default Object.Log for the class.
     */
    private static final Log log = LogFactory.getLog(PlotLegendRenderer.class);


    public PlotLegendRenderer()
    {
        super();
    }


    public void draw(ISheet sheet, AbstractFunctionComponent component, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        super.draw(sheet, component, g2, context, boundsContext);

        if (component.isDrawPlotLegends())
        {
            // Each dependency is a DependencyTracker. Only trackers whose impersonated object is a
            // LocusObject add a plot, so the legend can be skipped even when dependencies exist.
            Collection deps = component.getDependencyTracker().getDependencies(DependencyType.PRESENTATION);
            if (deps.isEmpty()) return;

            List plots = new ArrayList(deps.size());

            for (Iterator it = deps.iterator(); it.hasNext();)
            {
                DependencyTracker tracker = (DependencyTracker) it.next();
                DependencyTrackable trackable = tracker.getImpersonatedObject();
                if (trackable instanceof LocusObject)
                {
                    plots.add(trackable);
                }
            }

            if (!plots.isEmpty())
            {
                ComponentStyle style = (ComponentStyle) component.getStyle();

                int scount = plots.size();
                Rectangle2D bounds = computeLegendBounds(component, plots);

                double lx = bounds.getMinX();
                double width = bounds.getWidth();

                // A 4-unit margin is kept at each end. A legend starting at x=100 with width 40
                // draws from x=104 to x=136.
                double sx = lx + 4.0;
                double dx = width - 8.0;

                // A single Line2D is reset and reused for every plot.
                Line2D.Double line = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

                for (int i = 0; i < scount; ++i)
                {
                    LocusObject locus = (LocusObject) plots.get(i);

                    // Offsets are centered on the legend. With 3 plots they are
                    // (0-1.5+0.5)*10=-10, 0 and +10; with 2 plots they are -5 and +5.
                    double centerY = bounds.getCenterY() + (i - (scount / 2.0) + 0.5) * 10;

                    line.setLine(sx, centerY, sx + dx, centerY);

                    CurveStyle curveStyle = (CurveStyle) locus.getStyle();

                    // The stroke is changed for each plot, so it is reset to NORMAL_STROKE after
                    // the loop; the color set here is not restored.
                    RenderUtils.applyStroke(curveStyle.getLineType(), g2);
                    g2.setColor(curveStyle.getColor());
                    g2.draw(line);
                }

                g2.setStroke(RenderUtils.NORMAL_STROKE);
            }
        }
    }


    public Rectangle2D getBounds(AbstractFunctionComponent component, ISheet sheet, BoundsContext boundsContext)
    {
        Rectangle2D rect = super.getBounds(component, sheet, boundsContext);

        if (component.isDrawPlotLegends())
        {
            Collection deps = component.getDependencyTracker().getDependencies(DependencyType.PRESENTATION);
            // With no dependencies, the base component bounds are returned unchanged.
            if (deps.isEmpty()) return rect;

            List plots = new ArrayList(deps.size());

            for (Iterator it = deps.iterator(); it.hasNext();)
            {
                DependencyTracker tracker = (DependencyTracker) it.next();
                DependencyTrackable trackable = tracker.getImpersonatedObject();
                if (trackable instanceof LocusObject)
                {
                    plots.add(trackable);
                }
            }

            if (!plots.isEmpty())
            {
                Rectangle2D bounds = computeLegendBounds(component, plots);
                // union writes its result into rect, the rectangle returned by super.getBounds, so
                // the legend is added to those bounds in place.
                Rectangle2D.union(rect, bounds, rect);

                GeometryHelper.inflate(rect, 1.0);
            }
        }

        return rect;
    }


    /**
     * The legend's right edge sits on the left edge of the full border's bounds, and the legend is
     * centered vertically on the inner rectangle. Its height is the larger of 10 units per plot
     * and the inner height. For example, 5 plots with an inner height of 30 give a height of 50,
     * which fits the lines at -20 to +20.
     */
    public static Rectangle2D computeLegendBounds(AbstractFunctionComponent component, List plots)
    {
        ComponentBorder border = component.getComponentBorder();

        Rectangle2D boundsRect = border.getInnerRectangle();

        double left = border.getFullBorder().getBounds2D().getMinX();
        double y = boundsRect.getCenterY();

        ComponentStyle style = (ComponentStyle) component.getStyle();
        // The width scales with the font: a text height of 12 for "B" gives 12 * PI, about 37.7.
        double width = ObjectFormatters.getTextBounds("B", style.getFont()).getHeight() * Math.PI;
        double height = Math.max(10 * plots.size(), boundsRect.getHeight());

        return new Rectangle2D.Double(left - width, y - height / 2.0, width, height);
    }


    /**
     * These overrides send the base-class entry points to the AbstractFunctionComponent versions
     * above.
     */
    @Override
    public Rectangle2D getBounds(TextComponent component, ISheet sheet, BoundsContext boundsContext)
    {
        return getBounds((AbstractFunctionComponent) component, sheet, boundsContext);
    }


    @Override
    public void draw(ISheet sheet, TextComponent component, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        draw(sheet, (AbstractFunctionComponent) component, g2, context, boundsContext);
    }


    @Override
    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext)
    {
        return getBounds((AbstractFunctionComponent) object, sheet, boundsContext);
    }


    @Override
    public void draw(ISheet sheet, ICanvasObject object, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        draw(sheet, (AbstractFunctionComponent) object, g2, context, boundsContext);
    }
}
