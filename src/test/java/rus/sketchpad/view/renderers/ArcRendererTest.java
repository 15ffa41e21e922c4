/*
 * Checks ArcRenderer against a live fixture. The test sizes the main frame, starts the
 * arc-three-points action and clicks three canvas points. It then takes the attached arc from the
 * sheet and asserts that the snapshot the renderer builds for it contains the arc's second parent
 * point in the owner's space.
 */
package rus.sketchpad.view.renderers;

import static org.junit.Assert.*;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.view.Snapshot;
import rus.sketchpad.view.impl.SheetCanvas;

/** Job: a trace keeps snapshots of an arc pen that are the arc as it is painted. */
public class ArcRendererTest {

    /** The snapshot of the arc from (250,200) through (400,420) to (600,250) passes through (400,420). */
    @Test
    public void snapshotOfThreePointArcIsThePaintedArc() throws Exception {
        ProgramFixture program = new ProgramFixture();
        // Sizing and validating on the event thread gives the canvas a real size, so the clicks at
        // up to (600,250) land inside it.
        SwingUtilities.invokeAndWait(() -> {
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.validate();
        });
        JComponent canvas = ((SheetCanvas) program.application.getViewManager().getViewCanvas()).getComponent();
        boolean[] ok = new boolean[1];
        // The action runs on the event thread; the one-element array carries its boolean result
        // out of the lambda.
        SwingUtilities.invokeAndWait(() -> ok[0] = program.application.getActionDispatcher().invokeActionController("arc-three-points"));
        assertTrue(ok[0]);
        ProgramFixture.click(canvas, 250, 200);
        ProgramFixture.click(canvas, 400, 420);
        ProgramFixture.click(canvas, 600, 250);
        IArcObject arc = null;
        // When several arcs are attached, the last one found is kept; when none is, arc stays null
        // and the getParents call below throws a NullPointerException.
        for (ICanvasObject o : (Iterable<ICanvasObject>) program.sheet().getObjects())
            if (o instanceof IArcObject && o.isAttached())
                arc = (IArcObject) o;
        // Parent index 1 is taken as the second click point (400,420), the one the painted arc
        // must pass through.
        IPointObject middle = (IPointObject) arc.getParents().get(1);
        Snapshot snapshot = new ArcRenderer().createShape(arc, arc.getStyle(), null);
        assertTrue(snapshot.contains(middle.getVector(), arc.getOwner().getSpace()));
    }
}
