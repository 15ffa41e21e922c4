/*
 * Drives construction tools through ProgramFixture.click on the canvas of a sized, validated but
 * unshown main frame, then inspects what lands on the active sheet. start must run first in each
 * test, since tool, click and created use the fixture and canvas it sets. tool picks a tool by id
 * on the event thread, created lists the attached objects of a type in the sheet's order, single
 * requires exactly one of them, and assertAt compares a logical point's screen position to a pixel
 * within 1. The tests cover the segment and circle tools, a repeated click, a page-edge click with
 * the selection tool, and a polyline's undo text.
 */
package rus.sketchpad.control.impl.objcontrollers;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.undo.TransactionManager;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.ISpace;

/** Job: the construction tools build their objects from mouse clicks on the sheet's canvas. */
public class ConstructionToolsTest {
    private ProgramFixture program;
    private JComponent canvas;

    @Test
    public void segmentAndCircleToolsBuildFromTwoClicks() throws Exception {
        start();
        ISpace space = program.sheet().getRootFrame().getSpace();

        tool("line-segment");
        click(200, 200);
        click(400, 250);
        ILineObject segment = (ILineObject) single(ILineObject.class);
        assertEquals(LineVariant.SEGMENT, segment.getLineVariant());
        // The test expects the sheet to list the points in click order, first click first.
        List points = created(IPointObject.class);
        assertEquals(2, points.size());
        assertAt(space, 200, 200, ((IPointObject) points.get(0)).getVector());
        assertAt(space, 400, 250, ((IPointObject) points.get(1)).getVector());

        tool("circle-two-points");
        click(600, 300);
        click(660, 380);
        ICircleObject circle = (ICircleObject) single(ICircleObject.class);
        assertAt(space, 600, 300, circle.getCenter());
        // The clicks are sqrt(60² + 80²) = 100 pixels apart, and scaleToScreen turns the logical
        // radius back into pixels.
        assertEquals(100, space.scaleToScreen(circle.getRadius()), 1.0);
        // Two points from the segment plus two from the circle make 4, so the circle shared no
        // point with the segment.
        assertEquals(4, created(IPointObject.class).size());
    }

    /** The second step does not take the first point again, and coincident ends leave the segment invalid. */
    @Test
    public void secondClickOnTheFirstPointMakesNoDegenerateSegment() throws Exception {
        start();
        tool("line-segment");
        click(300, 300);
        // The same pixel twice, so the second click lands on the point the first one made.
        click(300, 300);
        ILineObject segment = (ILineObject) single(ILineObject.class);
        List parents = segment.getParents();
        // Distinct parent objects show the second click made a new point instead of taking the
        // first again.
        assertNotSame(parents.get(0), parents.get(1));
        assertFalse("no zero-length segment is shown", segment.isValid());
        assertNull(segment.tangent());
    }

    /** A click on the page's edge (the root frame under the mouse) keeps the selection tool's focus on the page. */
    @Test
    public void selectionToolClickOnThePageEdge() throws Exception {
        start();
        tool("line-segment");
        click(200, 200);
        click(400, 250);
        tool("default");
        java.awt.geom.Rectangle2D page = program.sheet().getRootFrame().getBorder().getInnerRectangle();
        // The inner rectangle's values are used directly as canvas pixels: centre x on its bottom
        // edge.
        click((int) page.getCenterX(), (int) page.getMaxY());
        assertTrue(program.sheet().getSelection().list().isEmpty());
        // A click on the segment's first end point must select exactly that point, the first point
        // created.
        click(200, 200);
        assertEquals(created(IPointObject.class).subList(0, 1), program.sheet().getSelection().list());
    }

    /** Edit > Undo after a polyline names its vertices, as after a polygon. */
    @Test
    public void polylineUndoTextNamesItsVertices() throws Exception {
        start();
        tool("component-polyline");
        click(200, 200);
        click(400, 250);
        click(300, 400);
        // Enter, sent to the dispatcher's key listener, finishes the polyline after its three
        // clicks.
        SwingUtilities.invokeAndWait(() -> program.application.getActionDispatcher().getKeyListener().keyPressed(
                new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        // The expected text joins one vertex message per attached point, in the sheet's order.
        String vertices = "";
        for (Object point : created(IPointObject.class))
            vertices += ResourceHelper.formatMessage("undo.create.polygon.vertex", point);
        // Entry 0 of the undo history is taken as the step the polyline made.
        TransactionManager.DescribedTransaction last = (TransactionManager.DescribedTransaction) program.sheet().getUndoManager().getUndoHistory().get(0);
        assertEquals(ResourceHelper.formatMessage("undo.create.polyline", vertices), last.getDescription());
    }

    private void start() throws Exception {
        program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.validate();
        });
        canvas = view().getComponent();
        assertNotNull(canvas);
    }

    private rus.sketchpad.view.impl.SheetCanvas view() {
        return (rus.sketchpad.view.impl.SheetCanvas) program.application.getViewManager().getViewCanvas();
    }

    private void tool(String id) throws Exception {
        boolean[] ok = new boolean[1];
        // A one-element array carries the result out of the lambda run on the event thread.
        SwingUtilities.invokeAndWait(() -> ok[0] = program.application.getActionDispatcher().invokeActionController(id));
        assertTrue(id, ok[0]);
    }

    private void click(int x, int y) throws Exception {
        ProgramFixture.click(canvas, x, y);
    }

    private List created(Class type) {
        List result = new ArrayList();
        // Only attached objects count, so an object that is not attached to the sheet is left out.
        for (ICanvasObject o : (List<ICanvasObject>) program.sheet().getObjects())
            if (type.isInstance(o) && o.isAttached())
                result.add(o);
        return result;
    }

    private Object single(Class type) {
        List all = created(type);
        // The type's simple name labels the failure when the count is not 1.
        assertEquals(type.getSimpleName(), 1, all.size());
        return all.get(0);
    }

    private static void assertAt(ISpace space, int x, int y, Vector2D world) {
        Point2D screen = space.toScreen(world);
        assertEquals(x, screen.getX(), 1.0);
        assertEquals(y, screen.getY(), 1.0);
    }
}
