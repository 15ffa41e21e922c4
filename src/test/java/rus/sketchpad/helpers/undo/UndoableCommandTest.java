package rus.sketchpad.helpers.undo;

import org.jmock.Mock;
import org.jmock.MockObjectTestCase;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.Vector2D;

/**
 * Test suite for undoable commands
 */
public class UndoableCommandTest extends MockObjectTestCase {
	
	/**
	 * Checks that isDirty test in AddObjectCommand
	 * returns true for object with not set owner
	 * reference.
	 */
	public void testAddCommandIsDirty() {
		Mock mock = mock(ICanvasObject.class, "object");
		ICanvasObject object = (ICanvasObject)mock.proxy();

		// The owner argument is null here, which is the state isDirty is expected to report as
		// dirty.
		IUndoableCommand cmd = new AddObjectCommand(null, object);
		assertTrue(cmd.isDirty(object));
	}

	/**
	 * Checks that isDirty test in RemoveObjectCommand
	 * returns true for object with set owner.
	 */
	public void testRemoveCommandIsDirty() {
		Mock sheetMock = mock(IFrameObject.class, "object");
		IFrameObject owner = (IFrameObject)sheetMock.proxy();
		
		Mock mock = mock(ICanvasObject.class, "object");
		ICanvasObject object = (ICanvasObject)mock.proxy();

		// RemoveObjectCommand must query the owner exactly once while the command is built and
		// checked.
		mock.expects(once()).method("getOwner").will(returnValue(owner));
	
		IUndoableCommand cmd = new RemoveObjectCommand(object);
		assertTrue(cmd.isDirty(object));
	}

	/**
	 * Checks that isDirty test in MoveObjectCommand
	 * returns true for movable object.
	 */
	public void testMoveCommandIsDirty() {
		Mock mock = mock(ICanvasObject.class, "object");
		// Stubs, so the command may query movability and validity any number of times.
		mock.stubs().method("isDirectlyMovable").will(returnValue(true));
		mock.stubs().method("isValid").will(returnValue(true));

		ICanvasObject object = (ICanvasObject)mock.proxy();

		IUndoableCommand cmd = new MoveObjectCommand(object, 1.0, 1.0);
		assertTrue(cmd.isDirty(object));
	}

	/**
	 * Checks that applying MoveObjectCommand to executed
	 * undoes shift vector applied previously.
	 */
	public void testMoveCommand() {
		Mock mock = mock(ICanvasObject.class, "object");
		mock.stubs().method("isDirectlyMovable").will(returnValue(true));
		mock.stubs().method("isValid").will(returnValue(true));
		
		Vector2D shift = new Vector2D(1.0, 1.0);
		Vector2D movedShift = new Vector2D(1.0, 0.5);
		
		// The object moves less than requested; the returned vector is the actual shift.
		mock.expects(once()).method("move").with(eq(shift)).will(returnValue(movedShift)).id("move-to");
		// The undo command must move back by the negated actual shift, not by the requested one:
		// (1.0, 0.5) becomes (-1.0, -0.5).
		mock.expects(once()).method("move").with(eq(movedShift.homothety(-1.0)))
			.after("move-to").will(returnValue(movedShift)).id("move-back");
		
		ICanvasObject object = (ICanvasObject)mock.proxy();
	
		// The first apply moves the object and returns the undo command, and the second apply runs
		// that undo.
		new MoveObjectCommand(object, shift).apply().apply();
	}
}
