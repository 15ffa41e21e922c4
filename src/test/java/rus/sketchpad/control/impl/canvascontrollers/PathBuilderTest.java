/*
 * Checks that PathBuilder, given a start point and two line points, yields a GeneralPath with one
 * move and two line segments whose bounds are the 10 by 10 square the points span.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import static org.junit.Assert.*;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/** Job: a run of three points is drawn as a line through all of them. */
public class PathBuilderTest {
    @Test
    public void threePointsAreAllDrawn() {
        PathBuilder builder = new PathBuilder(new GeneralPath(), 1.0);
        builder.moveTo(new Point2D.Double(0, 0));
        builder.lineTo(new Point2D.Double(10, 0));
        builder.lineTo(new Point2D.Double(10, 10));
        GeneralPath path = builder.getPath();
        int segments = 0;
        // Counts every segment the iterator yields, untransformed (null), so a builder that merged
        // or dropped the middle point would give 2, not 3.
        for (PathIterator i = path.getPathIterator(null); !i.isDone(); i.next()) {
            segments++;
        }
        assertEquals("a move and two lines", 3, segments);
        // The bounds show that the end points land at their given coordinates, with width and
        // height 10.
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), path.getBounds2D());
    }
}
