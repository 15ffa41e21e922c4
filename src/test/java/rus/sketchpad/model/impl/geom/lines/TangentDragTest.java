package rus.sketchpad.model.impl.geom.lines;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import app.movement.MovementSolver;
import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import locus.LocusObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;

/** Job: a tangent to the plot of x² dragged with the mouse slides along the plot. */
public class TangentDragTest {
    @Test
    public void draggedTangentMovesItsPointAlongThePlot() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        LocusObject plot = program.plot("x^2");
        // As the tangent tool makes them: a point on the plot and the line tangent there.
        IPointObject point = SheetObjects.createEmptyPoint(sheet);
        // (1,1) lies on y = x², so the point starts on the plot at x = 1.
        SheetObjects.glueToCurve(point, plot, new Vector2D(1, 1));
        ILineObject tangent = SheetObjects.createLine(sheet, LineVariant.LINE);
        tangent.setGlue(new TangentGlue(plot, point));
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(point, tangent)));
        tx.commit();

        // As the select tool drags the line: the solver's movements are applied.
        Map movements = MovementSolver.computeMovements(Arrays.asList(tangent), new Vector2D(1, 0)).collectOwnMovements();
        assertTrue("the point takes the drag: " + movements, movements.containsKey(point));
        point.move((Vector2D) movements.get(point));
        // Starting from x = 1 with a drag of 1, the point must get past 1.5.
        assertTrue("the point slid along the plot to x=" + point.getVector().x, point.getVector().x > 1.5);
        // y must stay x² within 1e-3, which means the point is still on the plot.
        assertEquals(point.getVector().x * point.getVector().x, point.getVector().y, 1e-3);
    }
}
