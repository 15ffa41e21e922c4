/*
 * Exercises the undo manager through jMock: each mocked command's apply returns another mock that
 * stands for its inverse, and expectations on those mocks check which commands the manager runs
 * and in what order. The tests rely on this behaviour: a transaction applies commands as given,
 * commit keeps them for undo without running inverses, rollback runs the inverses newest first, a
 * savepoint rolls back only work done after it, and only one transaction may be open at a time.
 * Listener mocks check which change events a commit or a rollback fires.
 */
package rus.sketchpad.helpers.undo;

import org.jmock.Mock;
import org.jmock.MockObjectTestCase;

/**
 * Test for UndoManager class.
 */
public class UndoManagerTest extends MockObjectTestCase {
	
	private UndoManager undoManager;
	
	protected void setUp() throws Exception {
		super.setUp();
		
		undoManager = new UndoManager(10);
	}
	
	/**
	 * Do commit of single command and check
	 * the action and corresponding undo action of transaction.
	 */
	public void testCommit() {
		// With undoMock set to never, the test fails if commit runs any inverse command.
		ITransaction transaction = undoManager.startTransaction(false);

		assertTrue(undoManager.hasActiveTransaction());
		
		Mock doMock = mock(IUndoableCommand.class, "command");
		Mock undoMock = mock(IUndoableCommand.class, "undo-command");
		
		doMock.expects(once()).method("apply").will(returnValue(undoMock.proxy()));
		undoMock.expects(never()).method("apply");
		
		IUndoableCommand command = (IUndoableCommand)doMock.proxy();
		transaction.doCommand(command);
		transaction.commit();
		
		assertFalse(undoManager.hasActiveTransaction());
	}
	
	/**
	 * Do a single command, then rollback the transaction
	 * and check that the undo command is applied.
	 */
	public void testRollback() {
		ITransaction transaction = undoManager.startTransaction(false);

		assertTrue(undoManager.hasActiveTransaction());
		
		Mock doMock = mock(IUndoableCommand.class, "do-command");
		Mock undoMock = mock(IUndoableCommand.class, "undo-command");
		
		IUndoableCommand command = (IUndoableCommand)doMock.proxy();
		
		doMock.expects(once()).method("apply").will(returnValue(undoMock.proxy()));
		// after(doMock, "apply") requires rollback to run the very inverse returned by the first
		// apply, and only after the forward command.
		undoMock.expects(once()).method("apply").after(doMock, "apply");
		
		transaction.doCommand(command);
		
		transaction.rollback();
		
		assertFalse(undoManager.hasActiveTransaction());
	}
	
	/**
	 * Check correctness of canUndo and canRedo methods.
	 */
	public void testCanUndo() {
		// commitCommandChecking expects each inverse to run exactly once, and the mocks are
		// verified when the test ends, so all three commits are undone below; canUndo(n) and
		// canRedo(n) hold only while the stack has at least n entries.
		commitCommandChecking();

		// undo stack {1}
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canUndo(1));
		assertFalse(undoManager.canUndo(2));
		assertFalse(undoManager.canUndo(3));
		
		assertFalse(undoManager.canRedo());
		
		commitCommandChecking();

		// undo stack {1, 2}
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canUndo(1));
		assertTrue(undoManager.canUndo(2));
		assertFalse(undoManager.canUndo(3));
		
		assertFalse(undoManager.canRedo());
		
		commitCommandChecking();
		// undo stack {1, 2, 3}
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canUndo(1));
		assertTrue(undoManager.canUndo(2));
		assertTrue(undoManager.canUndo(3));
		
		assertFalse(undoManager.canRedo());
		
		// Undo moves the newest entry from the undo stack to the redo stack, so undo depth falls
		// from 3 to 2 and redo depth rises to 1.
		undoManager.undo();
		// undo stack {1, 2}
		// redo stack {4}
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canUndo(1));
		assertTrue(undoManager.canUndo(2));
		assertFalse(undoManager.canUndo(3));
		
		assertTrue(undoManager.canRedo());
		assertTrue(undoManager.canRedo(1));
		assertFalse(undoManager.canRedo(2));
		assertFalse(undoManager.canRedo(3));
		
		undoManager.undo();

		// undo stack {1}
		// redo stack {5, 4}
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canUndo(1));
		assertFalse(undoManager.canUndo(2));
		assertFalse(undoManager.canUndo(3));
		
		assertTrue(undoManager.canRedo());
		assertTrue(undoManager.canRedo(1));
		assertTrue(undoManager.canRedo(2));
		assertFalse(undoManager.canRedo(3));
		
		// The third undo empties the undo stack, after which canUndo is false at every tested
		// depth and every redo depth up to 3 holds.
		undoManager.undo();
		// undo stack {}
		// redo stack {6, 5 ,4}
		assertFalse(undoManager.canUndo());
		assertFalse(undoManager.canUndo(1));
		assertFalse(undoManager.canUndo(2));
		assertFalse(undoManager.canUndo(3));
		
		assertTrue(undoManager.canRedo());
		assertTrue(undoManager.canRedo(1));
		assertTrue(undoManager.canRedo(2));
		assertTrue(undoManager.canRedo(3));
	}
	
	/**
	 * Check that only one transaction can be active at a time.
	 */
	public void testConsistency() {
		undoManager.startTransaction(false);
		try {
			// The second start must throw IllegalStateException while the first transaction is
			// still open; reaching fail means it did not.
			undoManager.startTransaction(false);
			fail("Only one active transaction can exists in time");
		} catch(IllegalStateException ex) {
			
		}
	}
	
	/**
	 * Check function of notification of undo and redo stack changing.
	 */
	public void testEventsCommit() {
		// commitCommand uses stubs rather than counted expectations, so leaving the first command
		// never undone does not fail verification.
		commitCommand();
		commitCommand();
		
		undoManager.undo();
		assertTrue(undoManager.canUndo());
		assertTrue(undoManager.canRedo());
		// After two commits and one undo, each stack holds one entry, so the later commit starts
		// from two non-empty stacks.
		assertEquals(undoManager.getUndoHistory().size(), 1);
		assertEquals(undoManager.getRedoHistory().size(), 1);
		
		Mock listenerMock = mock(IUndoManagerListener.class);
		listenerMock.expects(once()).method("transactionOpened");
		listenerMock.expects(once()).method("transactionClosed").after("transactionOpened");
		listenerMock.expects(once()).method("undoStackChanged").after("transactionClosed");
		listenerMock.expects(once()).method("redoStackChanged").after("transactionClosed");
		
		IUndoManagerListener listener = (IUndoManagerListener) listenerMock.proxy();
		// The listener is added only now, so the commits and the undo above produce no events it
		// must account for; even an empty transaction's commit is expected to fire both stack
		// events after transactionClosed.
		undoManager.addChangeListener(listener);
		undoManager.startTransaction(false).commit();
	}
	
	public void testEventsRollback() {
		Mock listenerMock = mock(IUndoManagerListener.class);
		listenerMock.expects(once()).method("transactionOpened");
		listenerMock.expects(once()).method("transactionClosed").after("transactionOpened");
		// A rollback must open and close the transaction without firing a change event for either
		// stack.
		listenerMock.expects(never()).method("undoStackChanged");
		listenerMock.expects(never()).method("redoStackChanged");
		
		IUndoManagerListener listener = (IUndoManagerListener) listenerMock.proxy();
		undoManager.addChangeListener(listener);
		undoManager.startTransaction(false).rollback();
	}
	
	/**
	 * Check rolling back sequence of executed commands.
	 */
	public void testRollbackSequence() {
		Mock do1Mock = mock(IUndoableCommand.class, "do-1");
		Mock do2Mock = mock(IUndoableCommand.class, "do-2");
		Mock do3Mock = mock(IUndoableCommand.class, "do-3");
		
		Mock undo1Mock = mock(IUndoableCommand.class, "undo-1");
		Mock undo2Mock = mock(IUndoableCommand.class, "undo-2");
		Mock undo3Mock = mock(IUndoableCommand.class, "undo-3");
		
		IUndoableCommand do1 = (IUndoableCommand)do1Mock.proxy();
		IUndoableCommand undo1 = (IUndoableCommand)undo1Mock.proxy();
		
		IUndoableCommand do2 = (IUndoableCommand)do2Mock.proxy();
		IUndoableCommand undo2 = (IUndoableCommand)undo2Mock.proxy();
		
		IUndoableCommand do3 = (IUndoableCommand)do3Mock.proxy();
		IUndoableCommand undo3 = (IUndoableCommand)undo3Mock.proxy();
		
		do1Mock.expects(once()).method("apply").will(returnValue(undo1));
		do2Mock.expects(once()).method("apply").after(do1Mock, "apply").will(returnValue(undo2));
		do3Mock.expects(once()).method("apply").after(do2Mock, "apply").will(returnValue(undo3));
		
		// Chaining after(undo3Mock) on undo2 and after(undo2Mock) on undo1 forces the rollback
		// order undo3, undo2, undo1, each also after its own forward command.
		undo3Mock.expects(once()).method("apply").after(do3Mock, "apply").will(returnValue(do3));
		undo2Mock.expects(once()).method("apply").after(do2Mock, "apply").after(undo3Mock, "apply").will(returnValue(do2));
		undo1Mock.expects(once()).method("apply").after(do1Mock, "apply").after(undo2Mock, "apply").will(returnValue(do1));
		
		ITransaction transaction = undoManager.startTransaction(false);
		transaction.doCommand(do1);
		transaction.doCommand(do2);
		transaction.doCommand(do3);
		
		transaction.rollback();
	}
	
	public void testSavepoint() {
		Mock do1Mock = mock(IUndoableCommand.class, "do-1");
		Mock do2Mock = mock(IUndoableCommand.class, "do-2");
		
		Mock undo1Mock = mock(IUndoableCommand.class, "undo-1");
		Mock undo2Mock = mock(IUndoableCommand.class, "undo-2");
		
		IUndoableCommand do1 = (IUndoableCommand)do1Mock.proxy();
		IUndoableCommand undo1 = (IUndoableCommand)undo1Mock.proxy();
		
		IUndoableCommand do2 = (IUndoableCommand)do2Mock.proxy();
		IUndoableCommand undo2 = (IUndoableCommand)undo2Mock.proxy();
		
		do1Mock.expects(once()).method("apply").will(returnValue(undo1));
		do2Mock.expects(once()).method("apply").after(do1Mock, "apply").will(returnValue(undo2));
		
		// Only do2 ran after the mark, so rolling back the savepoint must run undo2 alone; undo1
		// is set to never because do1 precedes the mark.
		undo2Mock.expects(once()).method("apply").after(do2Mock, "apply").will(returnValue(do1));
		undo1Mock.expects(never()).method("apply");
		
		ITransaction transaction = undoManager.startTransaction(false);
		transaction.doCommand(do1);
		// mark records the point after do1 in the open transaction.
		ISavepoint savepoint = transaction.mark();
		transaction.doCommand(do2);
		
		savepoint.rollback();
	}
	
	/**
	 * Check correctness of one command commit.
	 */
	private void commitCommandChecking() {
		ITransaction transaction = undoManager.startTransaction(false);

		Mock doMock = mock(IUndoableCommand.class, "do-command");
		Mock undoMock = mock(IUndoableCommand.class, "undo-command");
		
		doMock.expects(once()).method("apply").will(returnValue(undoMock.proxy()));
		// The inverse returns the forward mock, giving undo a command to place on the redo stack.
		undoMock.expects(once()).method("apply").after(doMock, "apply").will(returnValue(doMock.proxy()));
		
		IUndoableCommand command = (IUndoableCommand)doMock.proxy();
		transaction.doCommand(command);
		transaction.commit();
	}
	
	/**
	 * Commit one command without checking call counts.
	 */
	private void commitCommand() {
		ITransaction transaction = undoManager.startTransaction(false);

		Mock doMock = mock(IUndoableCommand.class, "do-command");
		Mock undoMock = mock(IUndoableCommand.class, "undo-command");
		
		doMock.stubs().method("apply").will(returnValue(undoMock.proxy()));
		undoMock.stubs().method("apply").after(doMock, "apply").will(returnValue(doMock.proxy()));
		
		IUndoableCommand command = (IUndoableCommand)doMock.proxy();
		transaction.doCommand(command);
		transaction.commit();
	}

}
