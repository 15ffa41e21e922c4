/*
 * Sends synthetic mouse and wheel events to the sheet canvas and reads the root frame's
 * ScaledSpace to check how two zoom gestures change the scale. The drag test compares the screen
 * position of point B and the logical point under (600, 400) before and after the drag; the wheel
 * test records the scale after each of three Ctrl+wheel turns, then undoes them one at a time. The
 * mouse helper builds button-1 events whose click count is 1 for press and release and 0
 * otherwise.
 */
package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.impl.SheetCanvas;

/** Job: the zoom tool rescales the sheet's frame by a drag on the canvas, keeping the press point in place. */
public class ZoomControllerTest {
    @Test
    public void dragWithZoomToolRescalesTheViewAboutThePressPoint() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        ScaledSpace space = (ScaledSpace) program.sheet().getRootFrame().getSpace();
        JComponent canvas = ((SheetCanvas) program.application.getViewManager().getViewCanvas()).getComponent();
        // scaleToScreen(1) is the screen length of one logical unit; its ratio after and before
        // the drag, k, measures the zoom.
        double scale = space.scaleToScreen(1);
        Point2D before = space.toScreen(c.b.getVector());
        // The logical point under the press, taken before the drag, must stay under the same pixel
        // afterwards.
        Vector2D anchor = space.toLogical(600, 400);

        SwingUtilities.invokeAndWait(() -> {
            assertTrue(program.application.getActionDispatcher().invokeActionController("zoom"));
            mouse(canvas, MouseEvent.MOUSE_MOVED, 600, 400, 0);
            mouse(canvas, MouseEvent.MOUSE_PRESSED, 600, 400, InputEvent.BUTTON1_DOWN_MASK);
            // The drag moves 50 pixels left and 50 down from the press point.
            mouse(canvas, MouseEvent.MOUSE_DRAGGED, 550, 450, InputEvent.BUTTON1_DOWN_MASK);
            mouse(canvas, MouseEvent.MOUSE_RELEASED, 550, 450, 0);
        });

        double k = space.scaleToScreen(1) / scale;
        assertTrue("a drag left and down zooms out: " + k, k < 0.99);
        Point2D after = space.toScreen(c.b.getVector());
        // A zoom about the fixed pixel (600, 400) maps x to 600 + (x − 600)·k; for example B at
        // screen x 700 with k = 0.5 ends at 650.
        assertEquals(600 + (before.getX() - 600) * k, after.getX(), 1e-6);
        assertEquals(400 + (before.getY() - 400) * k, after.getY(), 1e-6);
        Vector2D anchorAfter = space.toLogical(600, 400);
        assertEquals(anchor.x, anchorAfter.x, 1e-9);
        assertEquals(anchor.y, anchorAfter.y, 1e-9);
    }

    /** Job: with the selection tool, each Ctrl+wheel turn zooms the sheet as an undo step of its own. */
    @Test
    public void ctrlWheelZoomsTheSheetEachTime() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ScaledSpace space = (ScaledSpace) program.sheet().getRootFrame().getSpace();
        JComponent canvas = ((SheetCanvas) program.application.getViewManager().getViewCanvas()).getComponent();
        double[] scales = new double[4];
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(program.application.getActionDispatcher().invokeActionController("default"));
            mouse(canvas, MouseEvent.MOUSE_MOVED, 600, 400, 0);
            scales[0] = space.scaleToScreen(1);
            for (int i = 1; i < 4; i++) {
                // A unit scroll of amount 1 and wheel rotation 1 at (600, 400) with Ctrl held; the
                // test expects each such turn to zoom in.
                canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, 600, 400, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
                scales[i] = space.scaleToScreen(1);
                // Each turn must grow the scale by more than 10% over the one before.
                assertTrue("turn " + i + " zooms in", scales[i] > scales[i - 1] * 1.1);
            }
            // Undoes from the last turn back: after undoing turn i the scale must equal scales[i −
            // 1], so the first undo brings scales[3] back to scales[2].
            for (int i = 3; i > 0; i--) {
                program.sheet().getUndoManager().undo();
                assertEquals("one undo takes back one zoom", scales[i - 1], space.scaleToScreen(1), 1e-9);
            }
        });
    }

    private static void mouse(JComponent canvas, int id, int x, int y, int mods) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y,
                id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED ? 1 : 0, false, MouseEvent.BUTTON1));
    }
}
