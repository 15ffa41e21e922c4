/*
 * Serves as the single AWT listener for mouse, motion, wheel, key and window events and forwards
 * each event to the IUserActionListeners in its list, in list order. ActionDispatcher manages that
 * list so it holds the listener on top of its stack. Moves and drags first show the pointer's
 * logical coordinates in the application's view manager; window closing invokes the "exit"
 * controller. Mouse release, key release and cancellation queue an AutoResizer check after all
 * listeners have run.
 */
package rus.sketchpad.control.impl;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.IUserActionListener;
import rus.sketchpad.helpers.AutoResizer;
import rus.sketchpad.model.Vector2D;

final class UserInputDispatcher
	extends MouseAdapter
	implements MouseMotionListener, MouseWheelListener, KeyListener, WindowListener
{
	final ActionDispatcher dispatcher;
	/**
	 * Holds no duplicates, because addUserActionListener checks membership with equals before
	 * adding.
	 */
	private final List listeners = new ArrayList(2);

	UserInputDispatcher(ActionDispatcher dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	public void addUserActionListener(IUserActionListener l)
	{
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeUserActionListener(IUserActionListener l)
	{
		listeners.remove(l);
	}

	public void clearListeners()
	{
		listeners.clear();
	}

	public List getUserActionListeners()
	{
		// Returns the live list, not a copy, so changes by callers alter who receives the next
		// event.
		return listeners;
	}

	// motion -----------------------------------------------------------
	public void mouseDragged(MouseEvent e)
	{
		Point p = e.getPoint();
		// The canvas picks a coordinate space for this particular point, so the logical value
		// depends on which space the point falls in; the result only feeds the coordinate display.
		Vector2D pnt = dispatcher.viewManager.getViewCanvas().getSpace(p).toLogical(p);
		dispatcher.getApplication().getViewManager().showCoords(pnt.x, pnt.y);
		fireUserDraggedEvent(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		Point p = e.getPoint();
		// Same conversion as for drags, keeping the coordinate display current when no button is
		// held.
		Vector2D pnt = dispatcher.viewManager.getViewCanvas().getSpace(p).toLogical(p);
		dispatcher.getApplication().getViewManager().showCoords(pnt.x, pnt.y);
		fireUserMovedEvent(e);
	}

	// mouse ------------------------------------------------------------
	public void mousePressed(MouseEvent e)
	{
		fireUserPressedEvent(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		fireUserReleasedEvent(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		fireUserClickEvent(e);
	}

	public void mouseExited(MouseEvent e)
	{
		fireUserExitedEvent(e);
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		fireWheelMovedEvent(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		fireUserEnteredEvent(e);
	}

	// key ------------------------------------------------------------
	public void keyTyped(KeyEvent e)
	{
		__keyTyped(e);
	}

	private void __keyTyped(KeyEvent e)
	{
		fireKeyTypedEvent(e);
	}

	public void keyPressed(KeyEvent e)
	{
		__keyPressed(e);
	}

	private void __keyPressed(KeyEvent e)
	{
		fireKeyPressedEvent(e);
	}

	public void keyReleased(KeyEvent e)
	{
		__keyReleased(e);
	}

	private void __keyReleased(KeyEvent e)
	{
		fireKeyReleasedEvent(e);
	}

	// window -----------------------------------------------------------
	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window asks the "exit" controller to act; while a transaction has the
		// dispatcher disabled, the call returns false and nothing runs.
		dispatcher.invokeActionController("exit");
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	// ------------------------------------------------------------------

	public void fireUserDraggedEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseDragged(e);
		}
	}

	public void fireUserMovedEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseMoved(e);
		}
	}

	public void fireUserPressedEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mousePressed(e);
		}
	}

	public void fireUserClickEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseClicked(e);
		}
	}

	public void fireUserReleasedEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseReleased(e);
		}
		// Queued only after every listener has handled the release, so the check sees the finished
		// change.
		AutoResizer.queueCheck();
	}

	/**
	 * Tells each listener the operation was cancelled, then queues the same resize check as a
	 * release.
	 */
	public void fireUserCancelledEvent()
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.operationCancelled();
		}
		AutoResizer.queueCheck();
	}

	public void fireUserExitedEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseExited(e);
		}
	}

	public void fireUserEnteredEvent(MouseEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseEntered(e);
		}
	}

	public void fireWheelMovedEvent(MouseWheelEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.mouseWheelMoved(e);
		}
	}

	public void fireKeyTypedEvent(KeyEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.keyTyped(e);
		}
	}

	public void fireKeyPressedEvent(KeyEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.keyPressed(e);
		}
	}

	public void fireKeyReleasedEvent(KeyEvent e)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			final IUserActionListener l = (IUserActionListener) i.next();
			l.keyReleased(e);
		}
		// Only key release queues a resize check; typed and pressed keys do not.
		AutoResizer.queueCheck();
	}

}
