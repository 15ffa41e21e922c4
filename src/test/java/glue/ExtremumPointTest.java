package glue;

import static org.junit.Assert.*;

import org.junit.Test;

import locus.LocusObject;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.Vector2D;

/** Job: the extremum tool finds the vertex of x²−1 on its plot. */
public class ExtremumPointTest {
    @Test
    public void vertexOfAParabolaIsFound() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // As the function and plot tools make them; the plot spans the sheet's frame, which is
        // symmetric about x = 0 as a new plot frame is, so a sample falls on the vertex.
        LocusObject plot = program.plot("x^2-1");

        // As ExtremumController picks: the extremum nearest the click, then the glue's points.
        assertTrue("an extremum near the vertex", ExtremumPointGlue.nearestExtremumIndex(plot, new Vector2D(0.1, -0.9)) >= 0);
        // The curve of x^2 − 1 has exactly one extremum, its vertex (0, −1).
        Vector2D[] extrema = ExtremumPointGlue.extremum(plot.getCurve());
        assertEquals(1, extrema.length);
        assertEquals(0, extrema[0].x, 1e-6);
        assertEquals(-1, extrema[0].y, 1e-6);
    }
}
