/*
 * A layered pane that hands all painting and sizing to an attached ViewCanvas. Its minimum,
 * preferred and maximum sizes all equal the view's screen rectangle, or 400 by 400 when no view is
 * attached. Its tooltips render their text through TexRendering.
 */
package rus.sketchpad.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.JLayeredPane;
import javax.swing.JToolTip;

import rus.sketchpad.gui.text.TexRendering;
import rus.sketchpad.view.ViewCanvas;

/**
 * Холст с рисунками изображений для показа на экране.
 *
 */
public class SketchpadCanvas extends JLayeredPane {

   private ViewCanvas viewCanvas;

   private static final Dimension defaultSize = new Dimension(400, 400);

   public SketchpadCanvas() {
      setAutoscrolls(true);
      setFocusable(false);
      setName("canvas");
   }

   public void setViewCanvas(ViewCanvas viewCanvas) {
      // Replacing the view detaches the old one and revalidates, so layout picks up the new size;
      // setting the same view again does nothing.
      if (this.viewCanvas != viewCanvas) {
         if (this.viewCanvas != null) {
            this.viewCanvas.detach();
         }
         this.viewCanvas = viewCanvas;
         revalidate();
      }
   }

   protected synchronized void paintComponent(Graphics g1) {
      // Painting before setViewCanvas fails with an exception rather than drawing nothing.
      if (viewCanvas == null)
         throw new IllegalStateException("SketchpadCanvas is not attached! setViewCanvas() should be called first.");
      viewCanvas.paint(g1);
   }

   public Dimension getMinimumSize() {
      if (viewCanvas != null) {
         final Rectangle2D screen = viewCanvas.getScreen();
         // Width and height are truncated; for example, 399.8 becomes 399.
         return new Dimension((int) screen.getWidth(), (int) screen.getHeight());
      } else
         return defaultSize;
   }

   public Dimension getPreferredSize() {
      return getMinimumSize();
   }

   public Dimension getMaximumSize() {
      return getMinimumSize();
   }

   /**
    * The point is ignored, and Swing places the tooltip itself.
    */
   public void showToolTip(String tooltip, /* not-used */Point point) {
      this.setToolTipText(tooltip);
   }

   public void clearToolTip() {
      setToolTipText(null);
   }

   public String toString() {
      return "SketchpadCanvas";
   }

   public JToolTip createToolTip() {
      JToolTip toolTip = super.createToolTip();
      TexRendering.addTextListeners(toolTip, "tipText", new String[] { "tiptext" }, true);
      return toolTip;
   }
}
