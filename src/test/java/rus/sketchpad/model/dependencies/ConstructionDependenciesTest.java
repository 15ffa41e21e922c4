/*
 * Checks that objects built on points follow those points and go with them. The fixture builds
 * free points a at (1, 1) and b at (4, 5), a segment from a, and a circle centred at a through b.
 * The tests move points and check the derived objects, query the dependency rules, and delete a
 * point through the action dispatcher's delete controller, then undo the deletion.
 */
package rus.sketchpad.model.dependencies;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import controller.ActionDispatcher;
import rus.sketchpad.control.impl.controllers.DeleteActionController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/** Job: objects built on points follow them (the dependency chain the initializer selects). */
public class ConstructionDependenciesTest {
    private ProgramFixture program;
    private ProgramFixture.Construction c;
    private ISheet sheet;

    @Before
    public void start() throws Exception {
        program = new ProgramFixture();
        c = program.build();
        sheet = program.sheet();
    }

    @Test
    public void movingAFreePointUpdatesTheSegmentAndCircleBuiltOnIt() {
        // The tests below need the dependency chain the initializer selects to be in place.
        assertTrue(DependencyChainFactory.isSetUp());
        // a moves by (0, 2) from (1, 1) to (1, 3); the circle's radius becomes the distance to b
        // at (4, 5), which is √(3² + 2²).
        c.a.move(new Vector2D(0, 2));
        assertEquals(new Vector2D(1, 3), c.circle.getCenter());
        assertEquals(Math.sqrt(9 + 4), c.circle.getRadius(), 1e-9);
        // The segment starts at a, so its origin follows a.
        assertEquals(new Vector2D(1, 3), c.segment.getOrigin());
        // b moves by (3, 0) to (7, 5); the radius becomes √(6² + 2²) = √40.
        c.b.move(new Vector2D(3, 0));
        assertEquals(Math.sqrt(36 + 4), c.circle.getRadius(), 1e-9);
    }

    @Test
    public void dependencyRules() {
        List all = ModelHelpers.allObjects(sheet.getRootFrame());
        // The dependents of a; the result includes a itself along with the segment and the circle,
        // but not b.
        List ofA = ModelHelpers.allDependencies(Arrays.asList(c.a), all, true, true);
        assertTrue(ofA.containsAll(Arrays.asList(c.a, c.segment, c.circle)));
        assertFalse(ofA.contains(c.b));
        assertTrue(c.circle.doesStrictlyDependOn(c.a));
        assertFalse(c.segment.doesStrictlyDependOn(c.circle));
        try {
            // Gluing a onto a circle built on a would make a depend on itself, so the call must
            // throw.
            SheetObjects.glueToCurve(c.a, c.circle, new Vector2D(6, 1));
            fail("a point was glued onto a circle built on it");
        } catch (IllegalArgumentException expected) {
        }
        // The refused glue must leave a at its starting point.
        assertEquals(new Vector2D(1, 1), c.a.getVector());
    }

    @Test
    public void deletingAPointDeletesWhatIsBuiltOnIt() throws Exception {
        ActionDispatcher dispatcher = (ActionDispatcher) program.initializer.getBean("action-dispatcher");
        DeleteActionController delete = null;
        // Finds the delete controller among the dispatcher's controllers; if there are several,
        // the last one found is used.
        for (Iterator i = dispatcher.getActionControllers().iterator(); i.hasNext();) {
            Object controller = i.next();
            if (controller instanceof DeleteActionController)
                delete = (DeleteActionController) controller;
        }
        // Only a is selected; the segment and circle are expected to go with it.
        sheet.getSelection().replaceWith(c.a);
        delete.performDelete(null);
        assertNull(sheet.getObjectByUid(c.a.getUid()));
        assertNull(sheet.getObjectByUid(c.segment.getUid()));
        assertNull(sheet.getObjectByUid(c.circle.getUid()));
        // b does not depend on a, so it stays on the sheet.
        assertSame(c.b, sheet.getObjectByUid(c.b.getUid()));
        sheet.getUndoManager().undo();
        assertSame(c.circle, sheet.getObjectByUid(c.circle.getUid()));
        // After the undo, the circle has its old radius again: a (1, 1) to b (4, 5) gives √(3² +
        // 4²) = 5.
        assertEquals(5.0, c.circle.getRadius(), 1e-9);
        c.a.move(new Vector2D(1, 0));
        // a moved by (1, 0) lands at (2, 1), and the restored circle's centre must follow it.
        assertEquals("restored objects follow their parents again", new Vector2D(2, 1), c.circle.getCenter());
    }
}
