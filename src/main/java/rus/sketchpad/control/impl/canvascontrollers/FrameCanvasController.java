/*
 * Handles the mouse for a frame object on the canvas: resizing it from border handles, scrolling
 * its view by dragging the origin or clicking edge arrows, and changing axis scales with Ctrl plus
 * the wheel or by dragging a grid unit mark on an axis. mousePressed hit-tests the point and sets
 * one mode flag (originDragging, xScaleDragging, yScaleDragging, resizing or borderDragging).
 * mouseDragged acts on whichever flag is set. mouseReleased and onDeactivate clear the flags and
 * commit the pending transaction, while detach rolls it back. updateCursorOnMove repeats the press
 * hit-tests to pick a cursor and shows the ControlsPanel overlay near the inner edges of a
 * scrollable frame. Every scale change is bounded by isScaleXAllowed or isScaleYAllowed, relative
 * to the parent space's total scale.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ActionCommand;

import app.undo.Transaction2;
import frame.FrameComponent;
import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.objects.FrameViewController;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ViewOriginSync;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.FrameStyle;

/**
 * Controller of frame canvas object.
 */
public class FrameCanvasController extends
		AbstractCanvasController 
{

	/**
	 * Most distant proximity.
	 */
	private static final ProximityDistance farProximity = new ProximityDistance(Double.MAX_VALUE, 20);
	
	/**
	 * Maximal proximity which is considered as a trigger for component actions.
	 */
	private static final ProximityDistance nearProximity = new ProximityDistance(0, 20);
	
	/**
	 * A drag started on the frame border is in progress.
	 */
	private boolean borderDragging = false;
	
	/**
	 * Indicates that this controller is in resize mode.
	 */
	private boolean resizing = false;
	
	/**
	 * If resizing, which edges of the component are affected. 
	 */
	private int resizeEdges = 0;
	
	/**
	 * Name of the cursor shown by default.
	 */
	private String defaultCursorName = "SINGLESELECTION_CURSOR"; 
	
	/**
	 * One overlay panel reused across moves. updateCursorOnMove adds it to the canvas while the
	 * pointer is in the edge band of a scrollable frame and removes it otherwise; onDeactivate and
	 * detach also remove it.
	 */
	private final ControlsPanel controlsPanel = new ControlsPanel();
	
	/**
	 * Icon to draw "left" direction.
	 */
	private final static Icon leftIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-left.gif");

	/**
	 * Icon to draw "up-left" direction.
	 */
	private final static Icon upLeftIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-up-left.gif");

	/**
	 * Icon to draw "up" direction.
	 */
	private final static Icon upIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-up.gif");

	/**
	 * Icon to draw "up-right" direction.
	 */
	private final static Icon upRightIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-up-right.gif");

	/**
	 * Icon to draw "right" direction.
	 */
	private final static Icon rightIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-right.gif");

	/**
	 * Icon to draw "down-right" direction.
	 */
	private final static Icon downRightIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-down-right.gif");

	/**
	 * Icon to draw "down" direction.
	 */
	private final static Icon downIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-down.gif");

	/**
	 * Icon to draw "down-left" direction.
	 */
	private final static Icon downLeftIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-down-left.gif");

	/**
	 * Icon to draw "center" direction.
	 */
	private final static Icon centerIcon = ResourceHelper.loadIcon("/rus/sketchpad/control/impl/canvascontrollers/scroll-down-left.gif");

	/**
	 * Translucent color used to highlight the active scroll area.
	 */
	private final static Color highlightColor = RenderUtils.withAlpha(Color.GRAY, 100); 

	/**
	 * Shown while dragging the origin and when hovering over the 50 px origin square.
	 */
	private final static Cursor dragCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	
	/**
	 * Shown when a grid unit mark on the x axis is under the pointer or being dragged.
	 */
	private final static Cursor horizontalScaleCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Shown when a grid unit mark on the y axis is under the pointer or being dragged.
	 */
	private final static Cursor verticalScaleCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	
	/**
	 * Set by mousePressed when the press lands in the origin square. While it is set, mouseDragged
	 * scrolls the view instead of resizing or scaling.
	 */
	private boolean originDragging = false;
	
	/**
	 * Set by mousePressed when the press lands on an x-axis unit mark. While it is set, each drag
	 * event rescales the x axis.
	 */
	private boolean xScaleDragging = false;
	
	private boolean yScaleDragging = false;
	
	/**
	 * Logical coordinate of the grabbed unit mark, recorded at press time. mouseDragged divides it
	 * by the pointer's current logical coordinate to get the new scale.
	 */
	private double scaleAnchor;
	
	public FrameCanvasController(final FrameComponent component,
			final SketchFrameObject model)
	{
		super(component, model);
	}

	/**
	 * Only the border outline counts: rect is tested against the full border shape, so a rectangle
	 * lying wholly inside the content does not intersect.
	 */
	@Override
	public boolean intersectsBorder(ISheet sheet, ViewCanvas canvas, final Rectangle rect)
	{
        final IFrameObject frameObject = (IFrameObject) object;
        return frameObject.getBorder().getFullBorder().intersects(rect);
	}

	/**
	 * Returns one of two fixed answers: distance 0 when the point touches the border,
	 * Double.MAX_VALUE otherwise. Both carry the second argument 20, the same value
	 * getProximityClass returns.
	 */
	@Override
	public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, final Point point)
	{
		final IFrameObject frameObject = (IFrameObject) object;
		return frameObject.getBorder().touchesBorder(point) ? nearProximity : farProximity;
	}
	
	/**
	 * Sets the default cursor for a drag-button hover inside the content or for any point the
	 * border contains. It then always delegates with instantaneous forced to true, whatever the
	 * caller passed.
	 */
	@Override
	public void updateHoverCursor(ISheet sheet, ViewCanvas canvas, MouseEvent evt, boolean instantaneous) 
	{
		final ComponentBorder border = getBorder();
		final Point point = evt.getPoint();
		if (border.isInsideContent(point) && MouseEventUtils.isDragButton(evt)) {
			canvas.setCursor(getDefaultCursor());
		} else {
			if (border.contains(point)) {
				canvas.setCursor(getDefaultCursor());
			} 
		}
		super.updateHoverCursor(sheet, canvas, evt, true);
	}

	/**
	 * Handles double clicks on a nested frame.
	 */
	@Override
	protected void handleDoubleClick(ISheet sheet, ViewCanvas canvas, MouseEvent evt) 
	{
		// Only a second or later click that nobody has consumed yet counts. A top-level frame (no
		// owner) never enters editing, and the event is then left unconsumed.
		if (!evt.isConsumed() && evt.getClickCount() > 1) {
			final SketchFrameObject sheetObject = (SketchFrameObject) object;
			if (sheetObject.getOwner() != null) {
				// The transaction begun here is handed to beginEditing, which owns it from then
				// on.
				beginEditing(sheet, canvas, beginTransaction());
				evt.consume();
			}
		}
	}	
	
	/**
	 * Zooms the frame with the mouse wheel while Ctrl is held.
	 */
	@Override
	public void handleMouseWheel(ISheet sheet, BoundsContext context, MouseWheelEvent e, boolean instantaneous) 
	{
		// The superclass sees the wheel event first. The zoom below runs only with Ctrl held.
		super.handleMouseWheel(sheet, context, e, instantaneous);
		
		if (e.isControlDown()) {
			final Point p = e.getPoint();
			final int rot = e.getWheelRotation();
			final ScaledSpace space = ((ScaledSpace) ((SketchFrameObject) object).getSpace());
			final double h = space.getScaleX();
			final double v = space.getScaleY();
			// Built from the space and the pointer before any scale changes, and synced only after
			// them. Keep this order if the zoom steps are rearranged.
			final ViewOriginSync viewSync = new ViewOriginSync(space, p);
			boolean mayX = ((SketchFrameObject) object).isMayChangeScaleX();
			boolean mayY = ((SketchFrameObject) object).isMayChangeScaleY();
			if (mayX && mayY && ((SketchFrameObject) object).isLockScales()) {
				// Each wheel notch divides the scale by exp(0.2) ≈ 1.2214. With locked scales both
				// axes take the averaged value; for example h=1, v=3 gives avg 2, so one notch
				// down (rot=1) gives ≈1.6375 and one notch up (rot=-1) gives ≈2.4428.
				double avg = (h + v) / 2;
				final double newAvg = avg / Math.exp(rot * 0.2);
				// The locked zoom is all or nothing. If either axis rejects the averaged scale,
				// nothing changes and no transaction is begun.
				if (isScaleXAllowed((SketchFrameObject) object, newAvg) && isScaleYAllowed((SketchFrameObject) object, newAvg)) {
					Transaction2 trans = beginTransaction();
					ModelHelpers.setProperty(trans, object, "space.scale", newAvg);
					trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom", object));
				}
			} else if (mayX || mayY) {
				// With unlocked scales, each axis is checked and set on its own. The transaction
				// is committed even if both axes reject their new value.
				Transaction2 trans = beginTransaction();
				if (mayX) {
					double newH = h / Math.exp(rot * 0.2);
					if (isScaleXAllowed((SketchFrameObject) object, newH)) {
						ModelHelpers.setProperty(trans, object, "space.scaleX", newH);
					}
				}
				if (mayY) {
					double newV = v / Math.exp(rot * 0.2);
					if (isScaleYAllowed((SketchFrameObject) object, newV)) {
						ModelHelpers.setProperty(trans, object, "space.scaleY", newV);
					}
				}
				trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom", object));
			}
			// Runs whenever Ctrl is held, even when the frame may change neither scale. The event
			// is therefore consumed in every Ctrl case.
			viewSync.sync();
			e.consume();
		}
	}

	@Override
	public void mousePressed(ISheet sheet, ViewCanvas canvas, final MouseEvent evt, boolean instantaneous) 
	{
		// Mode flags are cleared on every press so that a mode left from an earlier gesture cannot
		// carry into this one.
		super.mousePressed(sheet, canvas, evt, instantaneous);

		originDragging = false;
		xScaleDragging = false;
		yScaleDragging = false;
		
		if (instantaneous) {
			if (!evt.isConsumed()) {
				final Point point = evt.getPoint();
				final FrameStyle style = (FrameStyle) ((SketchFrameObject) object).getStyle();
				final ComponentBorder border = getBorder();
				if (border.isInsideContent(point)) {
					final Rectangle2D bounds = getOriginRectangle();
					// Origin dragging needs four things: the frame allows scroll-by-origin,
					// something that shows the origin is drawn (axis or a grid), the point is
					// within the 50x50 origin square, and the drag button is pressed.
					if (((SketchFrameObject) object).isMayScrollByOrigin()
							&& (style.isDrawAxis() || style.isDrawMainGrid() || style.isDrawSecondaryGrid())
							&& bounds.contains(point) 
							&& MouseEventUtils.isDragButton(evt)) {
						canvas.setCursor(dragCursor);
						originDragging = true;
						evt.consume();
					} else {
						// Unit-mark hit test. The pointer must be within 5 px of one axis line and
						// at least one grid step from the origin along the other axis. Its offset
						// is rounded to the nearest whole step and accepted if within 5 px; with a
						// 40 px step, yOffset 83 rounds to 80 (error 3, hit), while yOffset 100
						// rounds half up to 120 (error 20, miss).
						if (((SketchFrameObject) object).isMayChangeScales() 
								&& ((SketchFrameObject) object).isMayChangeScalesByUnit()
								&& MouseEventUtils.isDragButton(evt) 
								&& (style.isDrawMainGrid() || style.actuallyDrawAxisTicks())) {
							final double xStep = style.getMainGridX();
							final double yStep = style.getMainGridY();
							final ISpace space = ((SketchFrameObject) object).getSpace();
							final Point2D origin = space.toScreen(Vector2D.ZERO);
							final ScreenSize screenSize = space.scaleToScreen(xStep, yStep);
							final double xOffset = point.getX() - origin.getX();
							final double yOffset = point.getY() - origin.getY();
							if (Math.abs(xOffset) <= 5 && Math.abs(yOffset) >= screenSize.height) {
								final double scaleMultiple = Math.round(yOffset / screenSize.height) * screenSize.height;
								final double error = Math.abs(yOffset - scaleMultiple);
								if (error <= 5) {
									canvas.setCursor(verticalScaleCursor);
									yScaleDragging = true;
									// The anchor is the logical y of the exact mark (origin plus a
									// whole number of steps), not of the raw pointer. The up-to-5
									// px miss therefore does not skew the later scale ratio.
									scaleAnchor = space.toLogical(point.getX(), origin.getY() + scaleMultiple).y;
									evt.consume();
									return;
								} 
							} else if(Math.abs(yOffset) <= 5 && Math.abs(xOffset) >= screenSize.width) {
								final double scaleMultiple = Math.round(xOffset / screenSize.width) * screenSize.width;
								final double error = Math.abs(xOffset - scaleMultiple);
								if (error <= 5) {
									canvas.setCursor(horizontalScaleCursor);
									xScaleDragging = true;
									scaleAnchor = space.toLogical(origin.getX() + scaleMultiple, point.getY()).x;
									evt.consume();
									return;
								}
							}
						}
						// Reached inside the content when neither origin dragging nor a unit mark
						// applies. A press inside the content never starts a resize.
						canvas.setCursor(getDefaultCursor());
					}
					resizing = false;
				} else if (border.touchesBorder(point)) {
					// This local value shadows the field of the same name. The field is written
					// only when an edge resize actually begins.
					int resizeEdges = border.getHandleAt(point);
					final Cursor resizeCursor = ComponentResizeController.getResizeCursor(resizeEdges);
					// 1 means the border was hit without any resize edge
					if (resizeEdges == 1) {
						// A plain border hit (no edge handle) shows the resize cursor only for an
						// editable, movable object. It never sets resizing and leaves the event
						// unconsumed.
						if (ModelHelpers.isEditable(object, sheet)
								&& ModelHelpers.isMovable(object, sheet)) {
							canvas.setCursor(resizeCursor);
						} else {
							canvas.setCursor(getDefaultCursor());
						}
						resizing = false;
					} else {
						// An edge handle starts resizing only when the object is editable. The
						// event is consumed and borderDragging is set even when it is not
						// editable.
						if (ModelHelpers.isEditable(object, sheet)) {
							canvas.setCursor(resizeCursor);
                            resizing = true;
                            this.resizeEdges = resizeEdges;
						} else {
							canvas.setCursor(getDefaultCursor());
							resizing = false;
						}
						evt.consume();
						borderDragging = true;
					}
				}
			}
		}
	}

	@Override
	public void mouseReleased(ISheet sheet, ViewCanvas canvas, final MouseEvent evt, boolean instantaneous) 
	{
		// After the superclass handles the release, the default cursor is restored only if the
		// release lands inside the content.
		super.mouseReleased(sheet, canvas, evt, instantaneous);

		if (getBorder().isInsideContent(evt.getPoint())) {
			canvas.setCursor(getDefaultCursor());
		}
		
		// commit must run before the flags are cleared, because it reads resizing to choose the
		// undo description.
		commit();
		
		originDragging = false;
		xScaleDragging = false;
		yScaleDragging = false;

		borderDragging = false;
	}
	
	@Override
	public void mouseDragged(final ISheet sheet, ViewCanvas canvas, final MouseEvent evt, 
			final boolean instantaneous) 
	{
        super.mouseDragged(sheet, canvas, evt, instantaneous);

		// Modes are tested in priority order: resizing first, then a border drag straying into the
		// content (swallowed), then origin, x-scale and y-scale dragging.
		if (instantaneous) {
			final ComponentBorder border = getBorder();
			final Point point = evt.getPoint();
			if (resizing && ModelHelpers.isEditable(object, sheet)) {
				resizeFrame(sheet, canvas, (IFrameObject) object, border, evt);
				evt.consume();
			} else if (borderDragging && border.isInsideContent(point)) {
				evt.consume();
			} else if (originDragging) {
				// The delta is the pointer's current offset from the origin's screen position,
				// converted to a vector in the parent's logical space. Each drag event therefore
				// shifts the parent origin by that whole offset, not by the motion since the last
				// event.
				final ISpace space = ((SketchFrameObject) object).getSpace();
				final ISpace owner = space.getParent();
				final Point2D originScreen = space.toScreen(Vector2D.ZERO);
				final Vector2D delta = owner.vectorToLogical(point.getX() - originScreen.getX(), point.getY() - originScreen.getY());
				scrollBy(delta.x, delta.y);
				canvas.setCursor(dragCursor);
				evt.consume();
			} else if (xScaleDragging) {
				final ScaledSpace space = ((ScaledSpace) ((SketchFrameObject) object).getSpace());
				final double anchor = space.toLogical(point).x;
				// Ratio of the anchor to the pointer's current logical x; for example scale 10,
				// anchor 2 and pointer at logical 4 give 10*2/4 = 5. Each accepted drag event
				// begins and commits its own zoom transaction.
				final double newScale = space.getScaleX() * scaleAnchor / anchor;
				if (isScaleXAllowed((SketchFrameObject) object, newScale)) {
					final Transaction2 trans = beginTransaction();
					// With locked scales, an x-axis drag sets both axes through the combined scale
					// property.
					if (((SketchFrameObject) object).isLockScales()) {
						ModelHelpers.setProperty(trans, object, "space.scale", newScale);
						trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom", object));
					} else {
						ModelHelpers.setProperty(trans, object, "space.scaleX", newScale);
						trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom.x-axis", object));
					}
				}
				canvas.setCursor(horizontalScaleCursor);
				evt.consume();
			} else if (yScaleDragging) {
				final ScaledSpace space = ((ScaledSpace) ((SketchFrameObject) object).getSpace());
				final double anchor = space.toLogical(point).y;
				// Mirrors the x-axis case, using the y scale and the y anchor.
				final double newScale = space.getScaleY() * scaleAnchor / anchor;
				if (isScaleYAllowed((SketchFrameObject) object, newScale)) {
					final Transaction2 trans = beginTransaction();
					if (((SketchFrameObject) object).isLockScales()) {
						ModelHelpers.setProperty(trans, object, "space.scale", newScale);
						trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom", object));
					} else {
						ModelHelpers.setProperty(trans, object, "space.scaleY", newScale);
						trans.commitWithDescription(ResourceHelper.formatMessage("undo.zoom.y-axis", object));
					}
				}
				canvas.setCursor(verticalScaleCursor);
				evt.consume();
			}
		}
	}

	/**
	 * This rollover controller wants rollovers only when the pointer is near
	 * the bounds.
	 */
	@Override
	public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, final Point point) 
	{
		return getBorder().touchesBorder(point);
	}

	/**
	 * Accepts the open interval (1e-4/coeff, 1/coeff), where coeff is the parent's total scale for
	 * axis argument 0. For example, coeff 2 allows scales strictly between 0.00005 and 0.5.
	 */
	public static boolean isScaleXAllowed(SketchFrameObject sketchObject, double newScale)
	{
		double coeff = FrameViewController.getTotalScale(sketchObject.getSpace().getParent(), 0);
		return newScale > 1e-4 / coeff && newScale < 1.0 / coeff;
	}

	/**
	 * A scale the frame may take on either axis: within the bounds of both axes.
	 */
	public static boolean isScaleAllowed(SketchFrameObject sketchObject, double newScale)
	{
		return isScaleXAllowed(sketchObject, newScale) && isScaleYAllowed(sketchObject, newScale);
	}

	/**
	 * A scale the frame may take on both axes at once: the frame lets both scales change and the
	 * scale is within the bounds of both axes.
	 */
	public static boolean isUniformScaleAllowed(SketchFrameObject sketchObject, double newScale)
	{
		return sketchObject.isMayChangeScaleX() && sketchObject.isMayChangeScaleY()
				&& isScaleAllowed(sketchObject, newScale);
	}

	/**
	 * Same bounds as isScaleXAllowed, using axis argument 1 of the parent's total scale.
	 */
	public static boolean isScaleYAllowed(SketchFrameObject sketchObject, double newScale) 
	{
		double coeff = FrameViewController.getTotalScale(sketchObject.getSpace().getParent(), 1);
		return newScale > 1e-4 / coeff && newScale < 1.0 / coeff;
	}

	@Override
	public void updateCursorOnMove(ISheet sheet, ViewCanvas canvas, final MouseEvent evt, 
			boolean instantaneous) 
	{
		// Hit-testing runs only for instantaneous events, after the superclass has updated the
		// cursor.
		super.updateCursorOnMove(sheet, canvas, evt, instantaneous);
		if (instantaneous) {
			final Point point = evt.getPoint();
			final FrameStyle style = (FrameStyle) ((SketchFrameObject) object).getStyle();
			final ComponentBorder border = getBorder();
			if (border.isInsideContent(point)) {
				if (((SketchFrameObject) object).isScrollable()) {
					Rectangle2D innerClip = border.getInnerRectangle();
					// Walks up the owner chain to the first ancestor that clips its bounds,
					// narrows innerClip to that ancestor's inner rectangle, and stops there.
					// Ancestors further up are not consulted.
					for (IFrame owner = ((SketchFrameObject) object).getOwner(); owner != null; owner = owner.getOwner()) {
						final IFrameObject frameOwner = (IFrameObject) owner;
						if (((FrameStyle) frameOwner.getStyle()).isClipBounds()) {
							Rectangle2D.intersect(innerClip, frameOwner.getBorder().getInnerRectangle(), innerClip);
							break;
						}
					}
	
					// The arrow overlay appears only when the pointer lies in the clip region but
					// outside innerArea, the clip region inflated by -20. The overlay's 20 px
					// bands match this.
					final Rectangle2D innerArea = GeometryHelper.inflated(innerClip, -20);
					if (((SketchFrameObject) object).isMayScrollByArrows() && !innerArea.contains(point)) {
						// attach resets the direction. The panel is then sized to the clip region
						// converted from canvas to panel-parent coordinates, and the pointer,
						// converted to panel coordinates, picks the highlighted arrow. The return
						// skips the origin and unit-mark checks.
						controlsPanel.attach(canvas);
						canvas.addComponent(controlsPanel);
						final Point topLeft = SwingUtilities.convertPoint(canvas.getComponent(), (int) innerClip.getX(), (int) innerClip.getY(), controlsPanel.getParent());
						controlsPanel.setLocation(topLeft);
						controlsPanel.setSize((int) innerClip.getWidth(), (int) innerClip.getHeight());
	
						final Point controlsPoint = SwingUtilities.convertPoint(evt.getComponent(), point, controlsPanel);
						controlsPanel.updateDirection(controlsPoint);
						return;
					} else {
						canvas.removeComponent(controlsPanel);
					}
					// The same origin-square conditions as mousePressed, minus the drag-button
					// test, so hovering alone shows the move cursor.
					if (((SketchFrameObject) object).isMayScrollByOrigin() 
							&& (style.isDrawAxis() || style.isDrawMainGrid() || style.isDrawSecondaryGrid())
							&& getOriginRectangle().contains(point)) {
						canvas.setCursor(dragCursor);
						evt.consume();
						return;
					}
				}
				// The same unit-mark test as in mousePressed, but it only sets the cursor. It runs
				// for non-scrollable frames too. Keep the two copies in step.
				if (((SketchFrameObject) object).isMayChangeScales() && ((SketchFrameObject) object).isMayChangeScalesByUnit() && 
						(style.isDrawMainGrid() || style.actuallyDrawAxisTicks())) {
					final double xStep = style.getMainGridX();
					final double yStep = style.getMainGridY();
					final ISpace space = ((SketchFrameObject) object).getSpace();
					final Point2D origin = space.toScreen(Vector2D.ZERO);
					final ScreenSize screenSize = space.scaleToScreen(xStep, yStep);
					final double xOffset = point.getX() - origin.getX();
					final double yOffset = point.getY() - origin.getY();
					if (Math.abs(xOffset) <= 5 && Math.abs(yOffset) >= screenSize.height) {
						final double scaleMultiple = Math.round(yOffset / screenSize.height) * screenSize.height;
						final double error = Math.abs(yOffset - scaleMultiple);
						if (error <= 5) {
							canvas.setCursor(verticalScaleCursor);
							evt.consume();
							return;
						} 
					} else if(Math.abs(yOffset) <= 5 && Math.abs(xOffset) >= screenSize.width) {
						final double scaleMultiple = Math.round(xOffset / screenSize.width) * screenSize.width;
						final double error = Math.abs(xOffset - scaleMultiple);
						if (error <= 5) {
							canvas.setCursor(horizontalScaleCursor);
							evt.consume();
							return;
						}
					}
				}
			} else if (ModelHelpers.isSelectable(object, sheet) && border.touchesBorder(point)) {
				final int resizeEdges = border.getHandleAt(point);
				final Cursor resizeCursor = ComponentResizeController.getResizeCursor(resizeEdges);
				if (resizeEdges == 1) {
					if (ModelHelpers.isEditable(object, sheet)
							&& ModelHelpers.isMovable(object, sheet)) {
						canvas.setCursor(resizeCursor);
					} else {
						canvas.setCursor(getDefaultCursor());
					}
				} else {
					if (ModelHelpers.isEditable(object, sheet)) {
						canvas.setCursor(resizeCursor);
					} else {
						canvas.setCursor(getDefaultCursor());
					}
				}
				evt.consume();
				canvas.removeComponent(controlsPanel);
			}
		}
	}

	/**
	 * A 50x50 screen square centred on the origin's screen position, used by both the press and
	 * hover hit-tests.
	 */
	private Rectangle2D getOriginRectangle() 
	{
		final Point2D origin = ((SketchFrameObject) object).getSpace().toScreen(Vector2D.ZERO);
		return new Rectangle2D.Double(origin.getX() - 25, origin.getY() - 25, 50, 50);
	}
	
	/**
	 * Clears the mode flags, commits any pending transaction, restores the cursor and drops the
	 * overlay before the superclass deactivates.
	 */
	@Override
    public void onDeactivate(ISheet sheet, ViewCanvas canvas, ICanvasObject target) 
	{
		borderDragging = false;

		originDragging = false;
		xScaleDragging = false;
		yScaleDragging = false;
		
		commit();

		canvas.setCursor(getDefaultCursor());
		canvas.removeComponent(controlsPanel);
		
		super.onDeactivate(sheet, canvas, target);
	}

	/**
	 * Has no canvas parameter, so it reaches the view canvas through the object's sheet, workbook
	 * and application. Unlike onDeactivate, it rolls back the pending transaction instead of
	 * committing it.
	 */
	@Override
	public void detach()
	{
		ViewCanvas canvas = ((SketchFrameObject) object).getSheet().getWorkbook().getApplication().getViewManager().getViewCanvas();

		borderDragging = false;

		originDragging = false;
		xScaleDragging = false;
		yScaleDragging = false;

		rollbackTransaction();

		canvas.setCursor(getDefaultCursor());
		canvas.removeComponent(controlsPanel);
		
		super.detach();
	}
	
	/**
	 * Moves each edge flagged in resizeEdges to the pointer, snapped by the owner frame's snap
	 * type (toggled while the modifier key is held). Each moved edge stays at least 5 px from the
	 * opposite edge. The transaction stays open across drag events; commit later ends it with the
	 * resize description.
	 */
	private void resizeFrame(ISheet sheet, ViewCanvas canvas, final IFrameObject fo, final ComponentBorder border,
			final MouseEvent evt)
	{
		final ISpace space = getSpace();
		final Point point = evt.getPoint();
		final SketchFrameObject frame = ((SketchFrameObject) fo.getOwner());
		// The snap type is taken from the owner frame, so this path reads fo.getOwner() as a
		// SketchFrameObject.
		final SnapType snapType = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(evt));

		final Rectangle2D innerBounds = border.getInnerRectangle();
		final Rectangle2D targetBounds = (Rectangle2D) innerBounds.clone();
		// edge bits: 2 top, 8 bottom, 4 left, 16 right
		if ((resizeEdges & 2) != 0) {
            // Clamped to 5 px above the bottom edge. With inner bounds spanning y 100..300, a
            // snapped pointer at 320 becomes min(320, 295) = 295, leaving a height of 5.
            double top = snapType.snapY(point.getY(), frame);
			targetBounds.setFrameFromDiagonal(targetBounds.getX(), Math
					.min(top, targetBounds.getMaxY() - 5), targetBounds.getMaxX(), targetBounds.getMaxY()); 
		}
		if ((resizeEdges & 8) != 0) {
            double bottom = snapType.snapY(point.getY(), frame);
			targetBounds.setFrameFromDiagonal(targetBounds.getX(), targetBounds.getY(), targetBounds
					.getMaxX(), Math.max(bottom, targetBounds.getY() + 5));
		}
		if ((resizeEdges & 4) != 0) {
            double left = snapType.snapX(point.getX(), frame);
			targetBounds.setFrameFromDiagonal(Math.min(left, targetBounds
					.getMaxX() - 5), targetBounds.getY(),
					targetBounds.getMaxX(), targetBounds.getMaxY());
		}
		if ((resizeEdges & 0x10) != 0) {
            double right = snapType.snapX(point.getX(), frame);
			targetBounds.setFrameFromDiagonal(targetBounds.getX(),
					targetBounds.getY(), Math.max(right, targetBounds.getX() + 5),
					targetBounds.getMaxY());
		}
			
		// The property is written only when width or height actually changed, so a drag that
		// leaves the size alone records nothing.
		if (targetBounds.getWidth() != innerBounds.getWidth()
				|| targetBounds.getHeight() != innerBounds.getHeight()) {
			final Transaction2 trans = beginTransaction();
			// The screen rectangle is converted with getSpace(), which for a nested frame is the
			// inherited space rather than the frame's own.
			ModelHelpers.setProperty(trans, object, "frameBounds", space.toLogical(targetBounds));
		}

		// The cursor is refreshed after every resize step using the same editable and movable
		// rules as hover.
		final Cursor resizeCursor = ComponentResizeController.getResizeCursor(resizeEdges);
		if (resizeEdges == 1) {
			if (ModelHelpers.isEditable(object, sheet)
					&& ModelHelpers.isMovable(object, sheet)) {
				canvas.setCursor(resizeCursor);
			} else {
				canvas.setCursor(getDefaultCursor());
			}
		} else {
			if (ModelHelpers.isEditable(object, sheet)) {
				canvas.setCursor(resizeCursor);
			} else {
				canvas.setCursor(getDefaultCursor());
			}
		}
	}
		
	/**
	 * Returns the component border.
	 */
	private ComponentBorder getBorder()
	{
		return ((IFrameObject) object).getBorder();
	}

	/**
	 * Commits transaction.
	 */
	protected void commit()
	{
		if (isTransactionActive()) {
			if (resizing) {
				endTransaction(ResourceHelper.formatMessage("undo.resize.single", object));
			} else {
				commitTransaction();
			}
		}
		resizing = false;
	}
	
	/**
	 * Returns name of default cursor.
	 */
	protected String getDefaultCursor()
	{
		return defaultCursorName;
	}

    /**
     * The value 20 matches the second argument of both proximity constants.
     */
    public int getProximityClass() 
	{
	    return 20;
	}

	/**
	 * A top-level frame (no owner) returns an empty tooltip instead of the inherited one.
	 */
	@Override
	public String getTooltip()
	{
		if (((SketchFrameObject) object).getOwner() == null) {
			return "";
		}
		return super.getTooltip();
	}
	
	/**
	 * After the superclass commands, adds select-all, drag-canvas and zoom, each only if the
	 * manager has it, all with the flag false. The return-to-center command is added with true and
	 * without a null check.
	 */
	@Override
	public void addCommands(ISheet sheet, ViewCanvas canvas, MouseEvent evt, 
			final CommandGroup group) 
	{
		super.addCommands(sheet, canvas, evt, group);

		final CommandManager manager = sheet.getWorkbook().getApplication().getViewManager().getCommandManager();
		
		ActionCommand command = manager.getCommand("select-all");
		if (command != null) {
			group.add(command, false);
		}
		command = manager.getCommand("drag-canvas");
		if (command != null) {
			group.add(command, false);
		}
		command = manager.getCommand("zoom");
		if (command != null) {
			group.add(command, false);
		}
		group.add(getReturnToCenterCommand(manager), true);
	}

	private ActionCommand getReturnToCenterCommand(final CommandManager manager) 
	{
		return manager.getCommand("return-to-center");
	}
	
	/**
	 * Nested frames use the inherited space, a top-level frame uses its own.
	 */
	@Override
	public ISpace getSpace()
	{
		if (((SketchFrameObject) object).getOwner() != null) {
			return super.getSpace();
		}
		return ((SketchFrameObject) object).getSpace();
	}

	/**
	 * Scrolls frame by half the parent frame in the given direction.
	 */
	protected void scrollByDirection(final int direction)
	{
		final ScaledSpace space = (ScaledSpace) ((SketchFrameObject) object).getSpace();
		double dx = 0;
		double dy = 0;
		Rectangle2D parentRect = space.getParentFrame();
		if ((direction & 2) != 0) {
			dy -= parentRect.getHeight() / 2;
		}
		if ((direction & 0x10) != 0) {
			dx -= parentRect.getWidth() / 2;
		}
		if ((direction & 8) != 0) {
			dy += parentRect.getHeight() / 2;
		}
		if ((direction & 4) != 0) {
			dx += parentRect.getWidth() / 2;
		}
		scrollBy(dx, dy);
	}

	/**
	 * Scrolls view origin by the given vector in parent coordinates.
	 */
	protected void scrollBy(final double dx, final double dy)
	{
		final ScaledSpace space = (ScaledSpace) ((SketchFrameObject) object).getSpace();
		final Transaction2 trans = beginTransaction();
		ModelHelpers.setProperty(trans, object, "space.parentOrigin", space.getParentOrigin().translate(dx, dy));
		trans.commitWithDescription(ResourceHelper.formatMessage("undo.scroll", object));
	}

	/**
	 * A transparent, layout-less overlay placed over the frame's clip region. It highlights the 20
	 * px band under the pointer with an arrow icon, scrolls the frame on click, and removes itself
	 * from the canvas when the pointer leaves the bands.
	 */
	private class ControlsPanel extends JPanel
	{
		/**
		 * Direction bits: 2 top, 4 left, 8 bottom, 16 right, 32 center; 0 is none.
		 */
		private int direction = 0;
		/**
		 * A scratch rectangle. updateBounds fills it with the panel's size at (0,0), and
		 * updateDirection shrinks it in place by 20. Its containment test therefore depends on
		 * updateBounds having run first, as it does in processMouseMotionEvent and paintComponent.
		 */
		private transient Rectangle bounds = new Rectangle();
		private ViewCanvas canvas;

		private ControlsPanel()
		{
			super(null);
			setBorder(null);
			setOpaque(false);
			// Enabling these masks delivers mouse and motion events to processMouseEvent and
			// processMouseMotionEvent without any listeners being registered.
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		}

		/**
		 * Stores the canvas used for removal and coordinate conversion. It also resets the
		 * direction, so nothing is highlighted until updateDirection runs.
		 */
		public void attach(final ViewCanvas canvas)
		{
			this.canvas = canvas;
			direction = 0;
		}
		
		@Override
		protected void paintComponent(Graphics g)
		{
			updateBounds();
			final Icon icon;
			final Area clip;
			final double x;
			final double y;
			// Each case fills one or two 20 px edge bands and centres the icon 10 px in from the
			// edge; for example, top with width 200 and a 16 px icon gives x = 100-8 = 92 and y =
			// 10-8 = 2. The halving uses integer division.
			switch (direction) {
			case 2: // top
				icon = upIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, 20));
				x = bounds.x + bounds.width / 2 - icon.getIconWidth() / 2; 
				y = bounds.y + 10 - icon.getIconHeight() / 2;
				break;
			case 8: // bottom
				icon = downIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y + bounds.height - 20, bounds.width, 20));
				y = bounds.y + bounds.height - 10 - icon.getIconHeight() / 2;
				x = bounds.x + bounds.width / 2 - icon.getIconWidth() / 2; 
				break;
			case 4: // left
				icon = leftIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y, 20, bounds.height));
				x = bounds.x + 10 - icon.getIconWidth() / 2;
				y = bounds.y + bounds.height / 2 - icon.getIconHeight() / 2;
				break;
			case 16: // right
				icon = rightIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x + bounds.width - 20, bounds.y, 20, bounds.height));
				y = bounds.y + bounds.height / 2 - icon.getIconHeight() / 2;
				x = bounds.x + bounds.width - 10 - icon.getIconWidth() / 2; 
				break;
			case 18: // top right
				icon = upRightIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, 20));
				clip.add(new Area(new Rectangle2D.Double(bounds.x + bounds.width - 20, bounds.y, 20, bounds.height)));
				x = bounds.x + bounds.width - 10 - icon.getIconWidth() / 2;
				y = bounds.y + 10 - icon.getIconHeight() / 2;
				break;
			case 6: // top left
				icon = upLeftIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y, 20, bounds.height));
				clip.add(new Area(new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, 20)));
				y = bounds.y + 10 - icon.getIconHeight() / 2;
				x = bounds.x + 10 - icon.getIconWidth() / 2;
				break;
			case 24: // bottom right
				icon = downRightIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x + bounds.width - 20, bounds.y, 20, bounds.height));
				clip.add(new Area(new Rectangle2D.Double(bounds.x, bounds.y + bounds.height - 20, bounds.width, 20)));
				x = bounds.x + bounds.width - 10 - icon.getIconWidth() / 2;
				y = bounds.y + bounds.height - 10 - icon.getIconHeight() / 2;
				break;
			case 12: // bottom left
				icon = downLeftIcon;
				clip = new Area(new Rectangle2D.Double(bounds.x, bounds.y + bounds.height - 20, bounds.width, 20));
				clip.add(new Area(new Rectangle2D.Double(bounds.x, bounds.y, 20, bounds.height)));
				x = bounds.x + 10 - icon.getIconWidth() / 2;
				y = bounds.y + bounds.height - 10 - icon.getIconHeight() / 2;
				break;
			case 32: // center
				final Rectangle2D rect = getCenterRectangle(); 
				clip = new Area(rect);
				icon = centerIcon;
				x = rect.getX() + (rect.getWidth() - icon.getIconWidth()) / 2;
				y = rect.getY() + (rect.getHeight() - icon.getIconHeight()) / 2;
				break;
			// A direction of 0 (or any unlisted value) paints nothing, leaving the panel fully
			// transparent.
			default:
				return;
			}
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(highlightColor);
			g2d.fill(clip);
			icon.paintIcon(this, g, (int) x, (int) y);
		}

		@Override
		protected void processMouseMotionEvent(MouseEvent e)
		{
			super.processMouseMotionEvent(e);
			
			updateBounds();
			// Recomputes the direction for every motion event, repainting only when it changes.
			int dir = updateDirection(e.getPoint());
			// A direction of 0 (outside the panel or in the inner area) passes the panel to
			// canvas.removeComponent, as a mouse exit does.
			if (dir <= 0) {
				canvas.removeComponent(this);
			}
		}

		@Override
		protected void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
			// A click scrolls only while a direction is set. Leaving the panel removes it, just as
			// reaching direction 0 does.
			if (e.getID() == MouseEvent.MOUSE_CLICKED) {
				if (direction > 0) {
					FrameCanvasController.this.scrollByDirection(direction);
				}
			} else if (e.getID() == MouseEvent.MOUSE_EXITED) {
				canvas.removeComponent(this);
			}
		}
		
		private void updateBounds()
		{
			getBounds(bounds);
			bounds.x = 0;
			bounds.y = 0;
		}

		/**
		 * Updates scroll direction and returns the direction.
		 */
		public int updateDirection(final Point2D point)
		{
			// Outside the panel it returns 0 without touching direction. Inside, it shrinks bounds
			// by 20 to the inner rectangle and classifies the point against it.
			if (bounds.contains(point)) {
				GeometryHelper.inflate(bounds, -20);
				int dir = computeDirection(point.getX(), point.getY());
				if (dir != direction) {
					direction = dir;
					repaint();
				}
				return direction;
			}
			return 0;
		}

		/**
		 * Classifies the point against the shrunken inner rectangle, checking corners before
		 * sides; the first test that matches wins. For a 200x150 panel (inner 20..180 by 20..130):
		 * (10,10) gives 6, (100,5) gives 2, (190,60) gives 16, and (100,60) gives 0.
		 */
		private int computeDirection(double x, double y)
		{
			final int dir;
			if (x <= bounds.getMinX() && y <= bounds.getMinY()) {
				dir = 6;
			} else if (x <= bounds.getMaxX() && y <= bounds.getMinY()) {
				dir = 2;
			} else if (x >= bounds.getMaxX() && y <= bounds.getMinY()) {
				dir = 18;
			} else if (x >= bounds.getMaxX() && y <= bounds.getMaxY()) {
				dir = 16;
			} else if (x >= bounds.getMaxX() && y >= bounds.getMaxY()) {
				dir = 24;
			} else if (x <= bounds.getMinX() && y >= bounds.getMaxY()) {
				dir = 12;
			} else if (x <= bounds.getMaxX() && y >= bounds.getMaxY()) {
				dir = 8;
			} else if (x <= bounds.getMinX() && y <= bounds.getMaxY()) {
				dir = 4;
			} else {
				dir = 0;
			}
			return dir;
		}

		/**
		 * The same 50x50 origin square as getOriginRectangle, but converted from canvas
		 * coordinates into this panel's coordinates.
		 */
		private Rectangle2D getCenterRectangle()
		{
			final Point2D origin = ((SketchFrameObject) object).getSpace().toScreen(Vector2D.ZERO);
			final Point translatedOrigin = SwingUtilities.convertPoint(canvas.getComponent(), new Point((int) origin.getX(), (int) origin.getY()), this);
			return new Rectangle2D.Double(translatedOrigin.x - 25, translatedOrigin.y - 25, 50, 50);
		}
	}	
}
