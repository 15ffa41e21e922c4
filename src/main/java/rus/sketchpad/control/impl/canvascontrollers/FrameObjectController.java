/*
 * Handles mouse interaction for a frame object, resizing it by dragging its border edges and
 * leaving whole-frame moves to the base controller. mousePressed reads the resize direction from
 * the border and, when editable, stores it in the shared resizing and resizeDirection state. Each
 * mouseDragged then calls processDrag, which issues a frameBounds property command in the current
 * transaction. mouseReleased and focusLost end the gesture through commitResize, which commits
 * that transaction as one undo step. Hit testing uses the frame's border: only a point on the
 * border counts as near.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.EventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.undo.SetPropertyCommand;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.IComponentBorder;
import rus.sketchpad.model.impl.decorative.components.frames.FrameFactory;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

public class FrameObjectController extends BaseCanvasObjectController {
    private static final Log LOG = LogFactory.getLog(FrameObjectController.class);

    /**
     * Distance class 10 matches getProximityClass, and Double.MAX_VALUE makes a point off the
     * border lose against any real candidate.
     */
    private static final ProximityDistance INFINITY_DISTANCE = new ProximityDistance(Double.MAX_VALUE, 10);
    private static final ProximityDistance NEAR_DISTANCE = new ProximityDistance(0, 10);
    /**
     * With this constant, processDrag never lets a dragged edge come closer than 5 pixels to the
     * opposite edge of the inner rectangle.
     */
    public static final int MIN_SIZE = 5;	// frame must be at least 5x5 screen pixels

	/**
	 * Set when a press lands on a resize edge and cleared on release or focus loss. While set,
	 * drags inside the inner area are marked consumed.
	 */
	private boolean armed = false;
	/**
	 * True only between a press on an editable resize edge and commitResize, so it also marks an
	 * open resize transaction.
	 */
	private boolean resizing = false;
	/**
	 * Bit mask read from the border at press time: 2 top, 8 bottom, 4 left, 0x10 right. A corner
	 * combines two bits, and the value 1 means a move instead.
	 */
	private int resizeDirection = 0;
	private String defaultCursorName = "SINGLESELECTION_CURSOR";

    public FrameObjectController(FrameFactory baseFactory, ICanvasObject object) {
		super(baseFactory, object);
	}

    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle selection){
        return ((IFrameObject) object).getBorder().getFullBorder().intersects(selection);
    }

	public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Point position) {
		if (((IFrameObject) object).getBorder().isInBorder(position)) {
			return NEAR_DISTANCE;
		}
		return INFINITY_DISTANCE;
	}

	public void mouseClicked(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		IComponentBorder border = getBorder();
		Point position = event.getPoint();
		if (border.isInner(position) && !EventUtils.isPopupTrigger(event)) {
			canvas.setCursor(getDefaultCursor());
		} else if (border.contains(position)) {
			canvas.setCursor(getDefaultCursor());
		}
		super.mouseClicked(sheet, canvas, event);
	}

	public void mousePressed(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		super.mousePressed(sheet, canvas, event);

		Point position = event.getPoint();
		IComponentBorder border = getBorder();

		if (border.isInner(position)) {
			canvas.setCursor(getDefaultCursor());
			resizing = false;
		} else if (border.isInBorder(position)) {

			// Direction 1 is handled like the base controller's move: the event is left unconsumed
			// and no resize state is set.
			int resize = border.getResizeDirection(position);
			Cursor resizeCursor = ComponentObjectController.getResizeCursor(resize);
			// direction 1 moves the whole frame instead of resizing it
			if (resize == 1) {
				if (!ModelHelpers.isEditable(object, sheet) || !ModelHelpers.isMovable(object, sheet)) {
					canvas.setCursor(getDefaultCursor());
				} else {
					canvas.setCursor(resizeCursor);
				}

				resizing = false;
			} else {
					// A non-editable frame still gets its press consumed and the controller armed,
					// but only the default cursor is shown and no resize starts.
					if (ModelHelpers.isEditable(object, sheet)) {
						canvas.setCursor(resizeCursor);

						resizing = true;
						resizeDirection = resize;
					} else {
						canvas.setCursor(getDefaultCursor());
						resizing = false;
					}

					event.consume();
					armed = true;
			}
		}
	}

	public void mouseReleased(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		super.mouseReleased(sheet, canvas, event);
        IComponentBorder border = getBorder();
		if (border.isInner(event.getPoint())) {
			canvas.setCursor(getDefaultCursor());
		}

		// Done after super.mouseReleased and on every release; commitResize does nothing unless a
		// resize is in progress.
		commitResize();
		armed = false;
	}

	public void mouseDragged(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		super.mouseDragged(sheet, canvas, event);
		IComponentBorder border = getBorder();

		// The editable check is repeated on each drag because the sheet's edit state can change
		// after the press.
		if (resizing && ModelHelpers.isEditable(object, sheet)) {
			processDrag(sheet, (IFrameObject) object, border, event);
		} else if (armed && border.isInner(event.getPoint())) {
			event.consume();
		}
	}

	public void mouseMoved(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		super.mouseMoved(sheet, canvas, event);
		Point position = event.getPoint();
		IComponentBorder border = getBorder();

		if (border.isInner(position)) {
			canvas.setCursor(getDefaultCursor());
		} else if (ModelHelpers.isSelectable(object, sheet) && border.isInBorder(position)) {
			canvas.setRolloverObject(object);

			int resize = border.getResizeDirection(position);
			Cursor resizeCursor = ComponentObjectController.getResizeCursor(resize);
			if (resize == 1) {
				if (!ModelHelpers.isEditable(object, sheet) || !ModelHelpers.isMovable(object, sheet)) {
					canvas.setCursor(getDefaultCursor());
				} else {
					canvas.setCursor(resizeCursor);
				}
			} else {
				if (ModelHelpers.isEditable(object, sheet)) {
					canvas.setCursor(resizeCursor);
				} else {
					canvas.setCursor(getDefaultCursor());
				}
			}

			event.consume();
		}
	}

	public void focusLost(ISheet sheet, IViewCanvas canvas, ICanvasObject object) {
		super.focusLost(sheet, canvas, object);

		armed = false;
		// A resize started before focus moved away is committed here, so its transaction is not
		// left open.
		commitResize();
		canvas.setCursor(getDefaultCursor());
	}

	// must be called in transaction context
	private void processDrag(ISheet sheet, IFrameObject object, IComponentBorder border, MouseEvent event) {
		ISpace space = getSpace();
		Point position = event.getPoint();
		Rectangle2D rect = border.getInnerRectangle();

		// The clone is edited, and rect stays unchanged so the size check at the end can compare
		// against it.
		Rectangle2D newBounds = (Rectangle2D)rect.clone();
		// top edge
		if ((resizeDirection & 2) != 0) {
			// Example: inner y from 100 to 200 and pointer at y 198 gives min(198, 195) = 195, so
			// the top edge stops 5 pixels above the bottom.
			newBounds.setFrameFromDiagonal(newBounds.getX(), Math.min(position.getY(), newBounds.getMaxY() - MIN_SIZE), newBounds.getMaxX(), newBounds.getMaxY());
		}
		// bottom edge
		if ((resizeDirection & 8) != 0) {
			newBounds.setFrameFromDiagonal(newBounds.getX(), newBounds.getY(), newBounds.getMaxX(), Math.max(position.getY(), newBounds.getY() + MIN_SIZE));
		}
		// left edge
		if ((resizeDirection & 4) != 0) {
			newBounds.setFrameFromDiagonal(Math.min(position.getX(), newBounds.getMaxX() - MIN_SIZE), newBounds.getY(), newBounds.getMaxX(), newBounds.getMaxY());
		}
		// right edge
		if ((resizeDirection & 0x10) != 0) {
			newBounds.setFrameFromDiagonal(newBounds.getX(), newBounds.getY(), Math.max(position.getX(), newBounds.getX() + MIN_SIZE), newBounds.getMaxY());
		}

		// A command is issued only when the size actually changes. Drags that clamp to MIN_SIZE
		// again, or repeat the same position, add nothing to the transaction.
		if (newBounds.getWidth() != rect.getWidth() || newBounds.getHeight() != rect.getHeight()) {
			tx.doCommand(new SetPropertyCommand(this.object, "frameBounds", space.toLogical(newBounds)));
		}

		event.consume();
	}

    private IComponentBorder getBorder() {
        return ((IFrameObject) object).getBorder();
    }

    /**
     * The transaction is committed only when tx is non-null, but resizing is cleared in both cases
     * so the next press starts fresh.
     */
    protected void commitResize() {
		if (resizing) {
			if (tx != null)
				tx.commit(SketchpadResources.formatMessage(
						"undo.resize.single",
						this.object)
				);

			resizing = false;
		}
	}

	protected String getDefaultCursor() {
		return defaultCursorName;
	}

	protected void setDefaultCursor(String defaultCursorName) {
		this.defaultCursorName = defaultCursorName;
	}

    public int getProximityClass(){
    	return  10;
    }

    public void setupPopupMenu(ISheet sheet, IViewCanvas canvas, MouseEvent event, JPopupMenu menu) {
	    super.setupPopupMenu(sheet, canvas, event, menu);
    }

    /**
     * A frame with an owner uses the owner's space through the base class. An ownerless object is
     * taken to be an IFrame that supplies its own space.
     */
    public ISpace getSpace(){
        if(object.getOwner() != null){
            return super.getSpace();
        }else{
            return ((IFrame)object).getSpace();
        }
    }
}
