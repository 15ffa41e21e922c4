package app.movement;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.PerpendicularLineGlue;

/** Job: dragging a construction with the select tool (the solver that spreads the drag). */
public class MovementSolverTest {
    /** The line perpendicular to AB through a point on the circle about A through B, dragged. */
    @Test
    public void perpendicularThroughPointOnCircleIsDraggedWithOwnMovementsFirst() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        ProgramFixture.Construction c = program.build();
        IPointObject p = SheetObjects.createEmptyPoint(sheet);
        SheetObjects.glueToCurve(p, c.circle, new Vector2D(6, 1));
        ILineObject perpendicular = SheetObjects.createLine(sheet, LineVariant.LINE);
        perpendicular.setGlue(new PerpendicularLineGlue(c.segment, p));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(p, perpendicular)));
        tx.commit();

        // The circle takes the part of the drag along AB before the point's own part is spread.
        Map movements = new MovementSolver(Arrays.asList(perpendicular), new Vector2D(1, 0), true).collectOwnMovements();
        assertTrue("A moves along AB: " + movements, movements.containsKey(c.a));
    }
}
