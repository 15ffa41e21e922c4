package interval.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.math.interval.Interval;

/**
 * Definition domains through sign(x) and abs(x), asked for a window on the positive side.
 */
public class PreimagesTest {

    @Test
    public void signPointsOnPositiveWindow() {
        List pieces = new SignPoints(Interval.of(-1, 1)).intersection(Interval.of(2, 3));
        assertTrue(pieces.toString(), pieces.contains(Interval.of(2, 3)));
    }

    /** The band around zero is left out of a window far from zero, with or without sign points. */
    @Test
    public void signPointsStayInWindow() {
        assertEquals(Collections.singletonList(Interval.of(2, 3)),
                new SignPoints(Interval.of(-1, 1)).intersection(Interval.of(2, 3)));
        assertEquals(Collections.emptyList(), new SignPoints(Interval.of(5, 6)).intersection(Interval.of(2, 3)));
    }

    @Test
    public void absPreimageStaysInWindow() {
        List pieces = new ZeroPreimage(Interval.of(1, 3)).intersection(Interval.of(2, 5));
        assertEquals(Collections.singletonList(Interval.of(2, 3)), pieces);
    }
}
