package glue;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import app.undo.CreateObjectsAction;
import app.undo.Transaction2;
import locus.LocusFactory;
import locus.LocusObject;
import locus.PlotGlue;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;

/** Job: the extremum tool finds the vertex of x²−1 on its plot. */
public class ExtremumPointTest {
    @Test
    public void vertexOfAParabolaIsFound() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ISheet sheet = program.sheet();
        // As the function and plot tools make them; the plot spans the sheet's frame, which is
        // symmetric about x = 0 as a new plot frame is, so a sample falls on the vertex.
        AbstractFunctionComponent f = SheetObjects.createScalarFunction(sheet, SheetObjects.SINGLE_VARIABLE);
        f.setSource(ScriptSource.ofExpression("x^2-1"));
        LocusFactory factory = (LocusFactory) program.globalFactory.getFactory("component-locus");
        LocusObject plot = new LocusObject(factory, factory.createNextObjectUid(sheet), null, null);
        plot.setGlue(new PlotGlue((IFunction1DObject) f));
        factory.findTemplate(program.application.getConstructionDefaults(), plot).setup(plot);
        Transaction2 tx = sheet.getUndoManager().beginTransaction();
        tx.execute(new CreateObjectsAction(sheet.getRootFrame(), Arrays.asList(f, plot)));
        tx.commit();

        // As ExtremumController picks: the extremum nearest the click, then the glue's points.
        assertTrue("an extremum near the vertex", ExtremumPointGlue.nearestExtremumIndex(plot, new Vector2D(0.1, -0.9)) >= 0);
        Vector2D[] extrema = ExtremumPointGlue.extremum(plot.getCurve());
        assertEquals(1, extrema.length);
        assertEquals(0, extrema[0].x, 1e-6);
        assertEquals(-1, extrema[0].y, 1e-6);
    }
}
