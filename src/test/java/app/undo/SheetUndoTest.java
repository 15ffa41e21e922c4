/*
 * Exercises a sheet's TransactionManager on the ProgramFixture construction: undo and redo of
 * object creation and of a move, the rules for open transactions, and the text the undo-last
 * command shows. Every change goes through beginTransaction, execute and then commit or rollback.
 * A commit adds a step to the undo history, and redo replays a step with the same object
 * instances.
 */
package app.undo;

import static org.junit.Assert.*;

import javax.swing.JMenuItem;
import javax.swing.text.View;

import org.junit.Before;
import org.junit.Test;
import org.valtenix.command.Command;

import app.view.FormulaView2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;

/** Job: undo and redo of a sheet's changes through its TransactionManager. */
public class SheetUndoTest {
    private ProgramFixture program;
    private ProgramFixture.Construction c;
    private ISheet sheet;
    private TransactionManager undo;

    /**
     * Runs before each test, so each one starts from a fresh fixture whose build left one
     * committed step, described as construction, in the undo history.
     */
    @Before
    public void start() throws Exception {
        program = new ProgramFixture();
        c = program.build();
        sheet = program.sheet();
        undo = sheet.getUndoManager();
    }

    @Test
    public void undoRemovesCreatedObjectsAndRedoBringsThemBack() {
        assertEquals("construction", ((TransactionManager.DescribedTransaction) undo.getUndoHistory().get(0)).getDescription());
        undo.undo();
        assertNull(sheet.getObjectByUid(c.segment.getUid()));
        assertNull(sheet.getObjectByUid(c.a.getUid()));
        assertFalse(c.circle.isAttached());
        // redo(1) replays one step and must give back the very same instances, as assertSame
        // checks, and reattach the circle.
        undo.redo(1);
        assertSame(c.segment, sheet.getObjectByUid(c.segment.getUid()));
        assertSame(c.a, sheet.getObjectByUid(c.a.getUid()));
        assertTrue(c.circle.isAttached());
    }

    @Test
    public void undoRestoresMovedPointAndRedoMovesItAgain() {
        // B starts at (4, 5); the move adds (3, 0), giving (7, 5), and undo returns it to (4, 5).
        Transaction2 tx = undo.beginTransaction();
        tx.execute(new MoveAction(c.b, new Vector2D(3, 0)));
        tx.commitWithDescription("move");
        assertEquals(new Vector2D(7, 5), c.b.getVector());
        undo.undo();
        assertEquals(new Vector2D(4, 5), c.b.getVector());
        undo.redo(1);
        assertEquals(new Vector2D(7, 5), c.b.getVector());
    }

    @Test
    public void transactionRules() {
        Transaction2 tx = undo.beginTransaction();
        tx.execute(new MoveAction(c.a, new Vector2D(1, 0)));
        // While tx is open, both a second transaction and an undo are refused with
        // IllegalStateException.
        try {
            undo.beginTransaction();
            fail("a second active transaction was opened");
        } catch (IllegalStateException expected) {
        }
        try {
            undo.undo();
            fail("undo ran inside an open transaction");
        } catch (IllegalStateException expected) {
        }
        // Rollback reverts A's (1, 0) move back to (1, 1) and records nothing, leaving only the
        // construction step in the history.
        tx.rollback();
        assertEquals("rollback takes the move back", new Vector2D(1, 1), c.a.getVector());
        assertFalse(undo.isInTransaction());
        assertEquals("a rolled back transaction is no step", 1, undo.getUndoHistory().size());

        // Undoing the construction makes one redo possible; committing any new step afterwards
        // drops it.
        undo.undo();
        assertTrue(undo.canRedo(1));
        Transaction2 other = undo.beginTransaction();
        // A was removed by that undo, so this step creates it again.
        other.execute(new CreateObjectsAction(sheet.getRootFrame(), c.a));
        other.commit();
        assertFalse("a new step drops the redo history", undo.canRedo(1));
    }

    @Test
    public void undoItemDrawsTheLabelOfTheObjectItNames() throws Exception {
        // a labelled point's name goes into the description as <formula tex=...> markup
        c.a.setLabel(ModelHelpers.createLabel(sheet, c.a));
        Transaction2 tx = undo.beginTransaction();
        tx.execute(new MoveAction(c.a, new Vector2D(1, 0)));
        tx.commitWithDescription(ResourceHelper.formatMessage("undo.create.point", c.a));
        Command undoLast = program.application.getViewManager().getCommandManager().findCommand("undo-last");
        String text = undoLast.getDefaultFace().getText();
        assertTrue(text, text.startsWith("<html>Undo Create point <formula tex=") && text.indexOf("__") < 0);

        // Swing keeps the View it built from the item's html text under the client property html,
        // which gives the laid-out document to inspect.
        JMenuItem item = undoLast.createMenuItem();
        View root = (View) item.getClientProperty("html");
        assertNotNull("the item's text is rendered", root);
        String shown = root.getDocument().getText(0, root.getDocument().getLength());
        assertTrue(shown, shown.contains("Undo Create point") && !shown.contains("<formula"));
        assertTrue("the label is drawn as a formula", containsFormula(root));
    }

    /**
     * Depth-first search of the view tree for a FormulaView2, the view that draws a formula.
     */
    private static boolean containsFormula(View view) {
        if (view instanceof FormulaView2)
            return true;
        for (int i = 0; i < view.getViewCount(); i++)
            if (containsFormula(view.getView(i)))
                return true;
        return false;
    }
}
