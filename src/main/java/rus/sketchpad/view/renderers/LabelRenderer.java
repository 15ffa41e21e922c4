/*
 * Paints a Label by handing its renderer component to a shared renderer pane at the label's screen
 * bounds. When a decoration colour is set and the label is neither hidden nor being traced, it
 * then draws a dashed frame around the label. getBounds reports those same bounds grown further,
 * so the reported area also covers the frame.
 */
package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import labels.Label;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;

public class LabelRenderer implements ObjectRenderer
{
   private final CellRendererPaneEx labelPane = new CellRendererPaneEx();

   public LabelRenderer()
   {
      this.labelPane.setBackground(Color.GRAY);
   }

   public void paint(ISheet sheet, final ICanvasObject o, final Graphics2D g, final PaintContext pCtx,
                     BoundsContext bctx)
   {
      Label lab = (Label) o;
      final Rectangle2D scrLabBounds = Label.getScreenLabelBounds(lab);
      final float scrX = (float) scrLabBounds.getX();
      final float scrY = (float) scrLabBounds.getY();
      // An infinite screen coordinate means the label cannot be placed, so painting stops before
      // the coordinates are cast to int.
      if (Float.isInfinite(scrX) || Float.isInfinite(scrY)) return;

      final JComponent renderer = lab.getRenderer().getComponent();

      labelPane.paintComponent(g, renderer, bctx.getComponent(), (int) scrX, (int) scrY,
            (int) scrLabBounds.getWidth(), (int) scrLabBounds.getHeight(), false);

      final Color decorationColor = pCtx.getComponentDecorationColor();
      if (decorationColor != null && !pCtx.isHidden() && !pCtx.isTracing())
      {
         g.setColor(decorationColor);
         g.setStroke(RenderUtils.DASHED_STROKE);
         GeometryHelper.inflate(scrLabBounds, 2.0);
         g.draw(scrLabBounds);
         g.setStroke(RenderUtils.NORMAL_STROKE);
      }
   }

   public Rectangle2D getBounds(ICanvasObject o, ISheet sheet, BoundsContext bctx)
   {
      final Rectangle2D rect = Label.getScreenLabelBounds((Label) o);
      // Grows by 4, twice the 2 used for the dashed frame, so the reported area extends past that
      // outline.
      GeometryHelper.inflate(rect, 4);
      return rect;
   }
}
