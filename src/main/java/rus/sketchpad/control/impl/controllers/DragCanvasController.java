/*
 * Lets the user drag with Ctrl held to scroll either the whole canvas viewport or the frame under
 * the mouse. A Ctrl-press in mousePressed picks the top frame at that point as draggedFrame.
 * mouseDragged measures the delta from lastPoint and hands it to dragFrame, which either scrolls
 * the viewport or moves the frame's space.parentOrigin inside an undo transaction. mouseReleased
 * commits that transaction once a frame scroll has happened, cancelConstruction commits it and
 * resets the drag state, and release rolls it back. handleAction also serves a return-to-center
 * command that re-centres a frame's origin in one committed transaction.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JViewport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import action.SimpleAction;
import app.undo.Transaction2;
import controller.AbstractCommandTool;
import frame.SketchFrameObject;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ViewCanvas;

public class DragCanvasController extends AbstractCommandTool {
	private static final Log log = LogFactory.getLog(DragCanvasController.class);

	/**
	 * Last mouse position seen by any mouse handler; drag deltas are measured from it, and null
	 * (after a cancel) stops dragging until another event sets it again.
	 */
	private Point lastPoint;
	/**
	 * True once a frame scroll has put changes into the open transaction, which tells
	 * mouseReleased to commit it.
	 */
	private boolean scrolled = false;
	private Transaction2 transaction;
	/**
	 * Frame found under the Ctrl-press; it stays set after the mouse is released and is cleared
	 * only by cancelConstruction.
	 */
	private SketchFrameObject draggedFrame;

	public DragCanvasController() {
		super("drag-canvas");
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);

		if (MouseEventUtils.isCtrlDown(e)) {
			Point mousePoint = e.getPoint();
			setLastPoint(mousePoint);
			draggedFrame = (SketchFrameObject) findTopFrame(mousePoint);

			updateCursor(e);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		Point mousePoint = e.getPoint();

		if (lastPoint != null && draggedFrame != null) {
			final ViewCanvas viewCanvas = getViewCanvas();
			final ISpace iSpace = draggedFrame.getSpace();
			viewCanvas.updateSpace();
			// Example: moving from (100, 50) to (110, 45) gives dx = 10 and dy = -5; a zero delta,
			// or a drag without Ctrl held, changes nothing.
			int dx = (mousePoint.x - lastPoint.x);
			int dy = (mousePoint.y - lastPoint.y);
			if ((dx != 0 || dy != 0) && MouseEventUtils.isCtrlDown(e)) {
				dragFrame(viewCanvas, draggedFrame, mousePoint, dx, dy);
			}
		}
		setLastPoint(mousePoint);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		updateCursor(e);
		setLastPoint(e.getPoint());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		if (MouseEventUtils.isRightClick(e)) {
			cancelConstruction();
		} else {
			setLastPoint(e.getPoint());
			// Only a frame scroll opens a transaction; viewport scrolling is not recorded, so a
			// release after it commits nothing.
			if (scrolled) {
				ensureTransaction();
				transaction.commit();
				scrolled = false;
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		setLastPoint(e.getPoint());
	}

	@Override
	public void cancelConstruction() {
		super.cancelConstruction();
		setLastPoint((Point) null);
		scrolled = false;
		draggedFrame = null;
		// The transaction is committed but the field is kept; ensureTransaction begins a new one
		// once it is closed.
		if (transaction != null) {
			transaction.commit();
		}
	}

	@Override
	public boolean release() {
		// Releases the transaction from the sheet's undo manager, rolls back every uncommitted
		// frame scroll and drops the field; returning true tells callers such as
		// UndoRedoController that the tool let go.
		if (transaction != null) {
			getActiveSheet().getUndoManager().releaseTransaction(transaction);
			transaction.rollback();
			transaction = null;
		}

		return true;
	}

	private void ensureTransaction() {
		// A new transaction is opened when none exists or the previous one is no longer active,
		// and only while the tool is attached and a sheet is active; otherwise the field keeps its
		// value, which may be null.
		if ((transaction == null || !transaction.isActive()) && isAttached()) {
			ISheet sheet = getActiveSheet();
			if (sheet != null) {
				transaction = sheet.getUndoManager().openTransaction(this);
			}
		}
	}

	private void updateCursor(MouseEvent e) {
		final Point p = e.getPoint();
		final ViewCanvas viewCanvas = getViewCanvas();
		final SketchFrameObject frame = (SketchFrameObject) findTopFrame(p);
		final JViewport viewport = getApplication().getViewManager().getScrollPane().getViewport();
		// The viewport counts as scrollable when its visible rectangle differs from the full
		// bounds of the view it shows.
		boolean isScrollable = !viewport.getViewRect().equals(viewport.getView().getBounds());
		// The root frame (no owner) gets the scroll cursor while the viewport can scroll; any
		// other frame, or a root frame with nothing to scroll, goes by its own isScrollable flag.
		if (frame.getOwner() == null && isScrollable) {
			viewCanvas.setCursor("SCROLL_CURSOR");
		} else if (frame.isScrollable()) {
			viewCanvas.setCursor("SCROLL_CURSOR");
		} else {
			viewCanvas.setCursor("SCROLL_DISABLED_CURSOR");
		}
	}

	/**
	 * The root frame's uid "root" holds no number, so its default name reads "[Frame ]"; it is
	 * named as the sheet instead.
	 */
	private static String scrollDescription(SketchFrameObject frame) {
		return frame.getOwner() == null ? ResourceHelper.getString("undo.scroll.sheet")
				: ResourceHelper.formatMessage("undo.scroll", frame);
	}

	private void setLastPoint(Point lastPoint) {
		this.lastPoint = lastPoint;
	}

	private IFrameObject findTopFrame(Point mousePoint) {
		return ModelHelpers.findTopFrame(getActiveSheet(), mousePoint);
	}

	private void dragFrame(ViewCanvas viewCanvas, SketchFrameObject frame, Point mousePoint, int dx, int dy) {
		ISpace iSpace = frame.getSpace();
		// The delta is negated before the viewport is scrolled, so (10, -5) becomes (-10, 5).
		Point translate = new Point(-dx, -dy);
		final JViewport viewport = getApplication().getViewManager().getScrollPane().getViewport();
		boolean isScrollable = !viewport.getViewRect().equals(viewport.getView().getBounds());
		if (frame.getOwner() == null && isScrollable) {
			viewCanvas.setCursor("SCROLL_CURSOR");
			viewCanvas.scrollBy(translate);
			// Copying lastPoint into the event point means mouseDragged stores the old anchor
			// again, so the next delta is measured from the same point rather than from the
			// scrolled position.
			mousePoint.setLocation(lastPoint);
		} else if (frame.isScrollable()) {
			viewCanvas.setCursor("SCROLL_CURSOR");
			ScaledSpace space = (ScaledSpace) iSpace;
			// The pixel delta is converted to logical units by the parent space, and each drag
			// event adds another parentOrigin change to the same open transaction until
			// mouseReleased commits it.
			final Vector2D modelVector = space.getParent().vectorToLogical(dx, dy);
			ensureTransaction();
			ModelHelpers.setProperty(transaction, frame, "space.parentOrigin", space.getParentOrigin().translate(modelVector));
			transaction.setDescription(scrollDescription(frame));
			scrolled = true;
		}
	}

	@Override
	protected void register() {
		super.register();
		SimpleAction.createWithLabel(getActionDispatcher(), "return-to-center", getTypeID(), "return-to-center");
	}

	@Override
	public void handleAction(ActionControllerEvent event) {
		if ("return-to-center".equals(event.getDefaultHint())) {
			final ISheet sheet = getActiveSheet();
			final ISelection selection = sheet.getSelection();
			// if there is more than one selected object, return;
			if (selection.list().size() > 1) return;
			SketchFrameObject frame;
			// No selection targets the root frame; a single selected object that is not a frame
			// leaves the command without effect.
			if (selection.empty()) {
				frame = (SketchFrameObject) sheet.getRootFrame();
			} else {
				final ICanvasObject selectedObject = (ICanvasObject) selection.list().get(0);
				if (selectedObject instanceof SketchFrameObject) {
					frame = ((SketchFrameObject) selectedObject);
				} else {
					return;
				}
			}
			final Rectangle2D frameBounds = frame.getFrameBounds();
			final double centerX = frameBounds.getCenterX();
			final double centerY = frameBounds.getCenterY();
			ensureTransaction();
			// The origin is set to the centre of the frame's bounds, and the change is described
			// and committed at once, unlike drag scrolling.
			ModelHelpers.setProperty(transaction, frame, "space.parentOrigin", new Vector2D(centerX, centerY));
			transaction.setDescriptionAndCommit(scrollDescription(frame));
		} else {
			super.handleAction(event);
		}
	}
}
