package app.undo;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.model.Vector2D;

/** Job: undo and redo of a sheet's changes through its TransactionManager. */
public class SheetUndoTest {
    private ProgramFixture program;
    private ProgramFixture.Construction c;
    private ISheet sheet;
    private TransactionManager undo;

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
        undo.redo(1);
        assertSame(c.segment, sheet.getObjectByUid(c.segment.getUid()));
        assertSame(c.a, sheet.getObjectByUid(c.a.getUid()));
        assertTrue(c.circle.isAttached());
    }

    @Test
    public void undoRestoresMovedPointAndRedoMovesItAgain() {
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
        tx.rollback();
        assertEquals("rollback takes the move back", new Vector2D(1, 1), c.a.getVector());
        assertFalse(undo.isInTransaction());
        assertEquals("a rolled back transaction is no step", 1, undo.getUndoHistory().size());

        undo.undo();
        assertTrue(undo.canRedo(1));
        Transaction2 other = undo.beginTransaction();
        other.execute(new CreateObjectsAction(sheet.getRootFrame(), c.a));
        other.commit();
        assertFalse("a new step drops the redo history", undo.canRedo(1));
    }
}
