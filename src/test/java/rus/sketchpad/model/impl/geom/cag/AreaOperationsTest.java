/*
 * Drives the area tools through the running program. start sizes the main frame and fetches the
 * canvas, and discs or the squares test add the source shapes in one undo transaction. combine
 * picks a tool by id, clicks two points given in sheet coordinates, presses ENTER and then
 * switches to another tool. click maps sheet coordinates to canvas pixels through the root frame's
 * space, so tests name positions in the same units as the shapes. Results are checked by point
 * tests on their Area, and again after undo, redo, save and load.
 */
package rus.sketchpad.model.impl.geom.cag;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.polygon.PointsGlue;
import app.resource.ResourceFactory;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import circle.TwoPointCircleGlue;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/**
 * Job: the area-operation tools combine two overlapping areas, chosen by clicks and finished with
 * ENTER, into a result area that stays on the sheet after the tool is left, after undo/redo and
 * after save and open.
 */
public class AreaOperationsTest {
    /**
     * JUnit makes a new temporary folder for each test and removes it afterwards, so the saved
     * file does not outlast the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start, which each test calls first; the helpers read both fields.
     */
    private ProgramFixture program;
    private JComponent canvas;

    /** Discs about (0,0) and (3,0), radius 2: (-1,0) lies in the first only, (4,0) in the second only, (1.5,0) in both. */
    @Test
    public void symmetricDifferenceIsBuiltFromClicksAndKept() throws Exception {
        start();
        discs(0, 3);

        // combine clicks (-1,0) and (4,0), each inside one disc only, so each click picks exactly
        // one disc.
        AreaGlue xor = combine("exclusive-or-areas");
        assertEquals(CAGOperation.EXCLUSIVE_OR, ((CagOperationGlue) xor.getGlue()).getOperation());
        assertXor(xor.area());

        // Undo takes the result off the sheet, and redo(1) must put the same object back with the
        // same area.
        program.sheet().getUndoManager().undo();
        assertFalse(program.sheet().getObjects().contains(xor));
        program.sheet().getUndoManager().redo(1);
        assertTrue(program.sheet().getObjects().contains(xor));
        assertXor(xor.area());

        // The workbook is saved to a file package in the temporary folder, cleared and loaded
        // again; the result is found by its uid and must be a new object with the same area.
        File file = new File(folder.getRoot(), "xor.gmt");
        program.workbook.save(ResourceFactory.filePackage(file), program.globalFactory);
        program.workbook.clear();
        program.workbook.load(ResourceFactory.filePackage(file), program.globalFactory);
        AreaGlue loaded = (AreaGlue) program.sheet().getObjectByUid(xor.getUid());
        assertNotNull(loaded);
        assertNotSame(xor, loaded);
        assertXor(loaded.area());
    }

    @Test
    public void unionIntersectionAndDifferenceStillWork() throws Exception {
        start();
        discs(0, 3);
        // Each result is undone before the next tool, so the clicks hit only the two discs.
        Area union = combine("union-areas").area();
        program.sheet().getUndoManager().undo();
        // The union covers all three test points.
        assertTrue(union.contains(-1, 0) && union.contains(4, 0) && union.contains(1.5, 0));
        Area intersection = combine("intersect-areas").area();
        program.sheet().getUndoManager().undo();
        // The intersection covers only (1.5,0), the point inside both discs.
        assertTrue(!intersection.contains(-1, 0) && !intersection.contains(4, 0) && intersection.contains(1.5, 0));
        Area difference = combine("subtract-areas").area();
        // The difference keeps (-1,0), in the first clicked disc only, and drops every point of
        // the second.
        assertTrue(difference.contains(-1, 0) && !difference.contains(4, 0) && !difference.contains(1.5, 0));
    }

    /** The difference of a 4x4 square and a 2x2 square inside it lies on the big square: Measure > Area's click there opens the pick menu. */
    @Test
    public void areaPickedFromThePickMenuIsMeasured() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> program.mainFrame.setVisible(true));
        ISheet sheet = program.sheet();
        List objects = new ArrayList(), squares = new ArrayList();
        // Squares from (0,0) to (4,4) and from (1,1) to (3,3), each with four free corner points
        // taken in order around the square.
        for (double[] s : new double[][] {{0, 4}, {1, 3}}) {
            List corners = new ArrayList();
            for (double[] c : new double[][] {{s[0], s[0]}, {s[1], s[0]}, {s[1], s[1]}, {s[0], s[1]}}) {
                IPointObject corner = SheetObjects.createEmptyPoint(sheet);
                SheetObjects.glueToFreePosition(corner, new Vector2D(c[0], c[1]));
                corners.add(corner);
            }
            IFilledPolygonObject square = SheetObjects.createFilledPolygon(sheet);
            square.setGlue(new PointsGlue(corners));
            objects.addAll(corners);
            objects.add(square);
            squares.add(square);
        }
        AreaGlue difference = SheetObjects.createArea(sheet);
        // The difference of the two squares is the shape the measurement must find.
        difference.setGlue(new CagOperationGlue(squares, CAGOperation.SUBTRUCTIONS));
        objects.add(difference);
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), objects));
        tx.commitWithDescription("squares");

        // The objects are copied before the tool runs, so the new ones can be found by removing
        // these afterwards.
        List before = new ArrayList(sheet.getObjects());
        invoke("filledpolygonarea");
        // (0.5, 2) lies in the big square and outside the small one, so both the big square and
        // the difference area are under the click.
        click(0.5, 2);
        // [Area] / [Polygon]: the area is picked as a user picks it, then the mouse moves on.
        SwingUtilities.invokeAndWait(() -> {
            // The pick menu is the first element of the selected menu path and its first item is
            // the area; a mouse release on that item picks it.
            JMenuItem area = (JMenuItem) ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getComponent(0);
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            ProgramFixture.mouse(canvas, MouseEvent.MOUSE_MOVED, 10, 10, 0, 0);
        });
        List added = new ArrayList(sheet.getObjects());
        added.removeAll(before);
        assertEquals("only the measurement is added: " + added, 1, added.size());
        // The 4x4 square minus the 2x2 square gives 16 - 4 = 12.
        assertEquals(12.0, ((IValueObject) added.get(0)).value(), 1e-9);
        // The frame made visible above is disposed on the event thread.
        SwingUtilities.invokeAndWait(program.mainFrame::dispose);
    }

    /** Discs about (0,0), (3,0), (10,0), (20,0): a union's operand swapped, through the object or the glue, is what it is built from and what it lists as parent. */
    @Test
    public void substitutedOperandIsUsedAndListedAsParent() throws Exception {
        start();
        // Four discs: the union starts from the first two, and the other two are used as
        // replacements.
        List d = discs(0, 3, 10, 20);
        AreaGlue union = SheetObjects.createArea(program.sheet());
        union.setGlue(new CagOperationGlue(d.subList(0, 2), CAGOperation.UNION));
        Transaction2 tx = program.sheet().getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(program.sheet().getRootFrame(), Arrays.asList(union)));
        tx.commitWithDescription("union");
        // The operand at (3,0) is swapped for the disc at (10,0) through the object; the area must
        // then cover (10,0) and no longer (4,0).
        union.substitute((ICanvasObject) d.get(1), (ICanvasObject) d.get(2));
        assertTrue(union.area().contains(10, 0) && !union.area().contains(4, 0));
        // The operand at (0,0) is swapped for the disc at (20,0) through the glue, which must
        // return true.
        assertTrue(union.getGlue().substitute((ICanvasObject) d.get(0), (ICanvasObject) d.get(3)));
        // Parents come in operand order, the replacement of the first operand before that of the
        // second.
        assertEquals(Arrays.asList(d.get(3), d.get(2)), new ArrayList(union.getParents()));
        assertTrue(union.area().contains(20, 0) && !union.area().contains(-1, 0));
    }

    private static void assertXor(Area area) {
        assertTrue("inside the first disc only", area.contains(-1, 0));
        assertTrue("inside the second disc only", area.contains(4, 0));
        assertFalse("inside both discs", area.contains(1.5, 0));
        // (7,0) lies outside both discs, so the result must not cover it.
        assertFalse("outside both discs", area.contains(7, 0));
    }

    /** Discs of radius 2 about (x,0) for each x, built as the circle-area tool builds them; returns the areas. */
    private List discs(double... xs) {
        ISheet sheet = program.sheet();
        List objects = new ArrayList(), areas = new ArrayList();
        for (double x : xs) {
            IPointObject center = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(center, new Vector2D(x, 0));
            IPointObject rim = SheetObjects.createEmptyPoint(sheet);
            // The rim point lies 2 to the right of the centre, which gives radius 2.
            SheetObjects.glueToFreePosition(rim, new Vector2D(x + 2, 0));
            ICircleObject circle = SheetObjects.createCircle(sheet);
            circle.setGlue(new TwoPointCircleGlue(center, rim));
            AreaGlue disc = SheetObjects.createArea(sheet);
            // The area inside the circle is what the list returns and what the clicks pick.
            disc.setGlue(new CircleInteriorGlue(circle));
            objects.addAll(Arrays.asList(center, rim, circle, disc));
            areas.add(disc);
        }
        // All points, circles and discs are created in one transaction with one description.
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), objects));
        tx.commitWithDescription("discs");
        return areas;
    }

    /** Picks the tool, clicks the first disc then the second where they don't overlap, ENTER, then leaves the tool. */
    private AreaGlue combine(String tool) throws Exception {
        // The objects are copied before the tool runs, so the result is found by difference
        // afterwards.
        List before = new ArrayList(program.sheet().getObjects());
        invoke(tool);
        // (-1,0) lies in the first disc only and (4,0) in the second only, so each click picks
        // exactly one disc.
        click(-1, 0);
        click(4, 0);
        SwingUtilities.invokeAndWait(() -> {
            // ENTER goes straight to the dispatcher's key listener on the event thread, not
            // through keyboard focus.
            KeyEvent enter = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            program.application.getActionDispatcher().getKeyListener().keyPressed(enter);
        });
        // Switching to the two-point circle tool leaves the area tool; the result must still be on
        // the sheet afterwards.
        invoke("circle-two-points");
        List added = new ArrayList(program.sheet().getObjects());
        added.removeAll(before);
        // Exactly one new object is expected: the combined area.
        assertEquals(tool + " leaves its result on the sheet", 1, added.size());
        AreaGlue result = (AreaGlue) added.get(0);
        assertTrue(result.getGlue() instanceof CagOperationGlue);
        return result;
    }

    private void start() throws Exception {
        program = new ProgramFixture();
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.validate();
        });
        canvas = program.application.getViewManager().getViewCanvas().getComponent();
        assertNotNull(canvas);
    }

    private void invoke(String id) throws Exception {
        boolean[] ok = new boolean[1];
        // The result leaves the event-thread lambda through a one-element array, since a lambda
        // can only capture effectively final locals.
        SwingUtilities.invokeAndWait(() -> ok[0] = program.application.getActionDispatcher().invokeActionController(id));
        assertTrue(id, ok[0]);
    }

    private void click(double wx, double wy) throws Exception {
        // Sheet coordinates go through the root frame's space to screen pixels, rounded to the
        // nearest integer for the click.
        Point2D p = program.sheet().getRootFrame().getSpace().toScreen(new Vector2D(wx, wy));
        int x = (int) Math.round(p.getX()), y = (int) Math.round(p.getY());
        ProgramFixture.click(canvas, x, y);
    }
}
