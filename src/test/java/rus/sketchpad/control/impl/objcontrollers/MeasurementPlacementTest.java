/*
 * Shows the main frame, picks the three-point angle tool and presses three points on the canvas so
 * the tool makes a text measurement. It then checks that the text's screen box, built from its
 * origin and its style's width and height, lies inside the part of the sheet's frame that the
 * viewport shows. The box must be wider than 200 pixels for the check to test the placement at the
 * right edge.
 */
package rus.sketchpad.control.impl.objcontrollers;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.impl.SheetCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

/** Job: the measurement tools place their new text where all of it shows on the visible sheet. */
public class MeasurementPlacementTest {
    @Test
    public void wideAngleMeasurementLiesInsideTheVisibleSheet() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // Shown, so that the sheet's viewport has its visible rectangle.
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.setVisible(true);
            program.mainFrame.validate();
        });
        SheetCanvas view = (SheetCanvas) program.application.getViewManager().getViewCanvas();
        JComponent canvas = view.getComponent();
        // Three unlabelled points: the text names them "[Point 1]"..., wider than the 200 pixels a
        // column of the positioner leaves at the right edge.
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(program.application.getActionDispatcher().invokeActionController("angleby3points"));
            // Presses at (200, 300), (400, 300) and (300, 100), each as a move, a press and a
            // release with no click event.
            for (int[] p : new int[][] {{200, 300}, {400, 300}, {300, 100}}) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p[0], p[1], 0, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p[0], p[1], 1, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p[0], p[1], 1, false, MouseEvent.BUTTON1));
            }
        });
        // If several attached TextObjects exist, the last one in the sheet's order is kept.
        TextObject text = null;
        for (ICanvasObject o : (java.util.List<ICanvasObject>) program.sheet().getObjects())
            if (o instanceof TextObject && o.isAttached())
                text = (TextObject) o;
        assertNotNull("the angle tool made its measurement", text);

        ISpace space = program.sheet().getRootFrame().getSpace();
        // The visible area is the sheet's frame on screen intersected with the viewport's visible
        // rectangle.
        Rectangle2D visible = GeometryHelper.intersectRects(space.toScreen(space.getFrame()), view.getVisibleRectangle());
        Point2D topLeft = space.toScreen(text.getOrigin());
        ComponentStyle style = (ComponentStyle) text.getStyle();
        // The text's box starts at its origin on screen and takes its size from the style.
        Rectangle2D shown = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), style.getWidth(), style.getHeight());
        assertTrue("wide enough to test the placement: " + shown, shown.getWidth() > 200);
        assertTrue(shown + " inside " + visible, visible.contains(shown));
        // The frame was shown for this test, so it is disposed on the event thread at the end.
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }
}
