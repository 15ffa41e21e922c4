package rus.sketchpad.control.impl.controllers;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ActionCommand;

import controller.AbstractCommandTool;
import app.movement.MovementSolver;
import app.undo.MoveAction;
import app.undo.UndoTransaction;
import action.SelectableAction;
import action.SimpleAction;
import filter.AndFilter;
import filter.AnyFilter;
import filter.ExactTypeFilter;
import filter.Filter;
import filter.IntersectsFilter;
import filter.TrueFilter;
import filter.ValidatedFilter;
import filter.VisibilityFilter;
import pick.HitCollector;
import pick.HitVisitor;
import pick.TopHitFinder;
import frame.SketchFrameObject;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.animation.TaskScheduler;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ILocalizable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

/**
 * The default tool is the controller that manages the event feedback loop.
 */
public class SelectionController extends AbstractCommandTool {

    //~ Static fields/initializers ---------------------------------------------------------------------------------------------

    private static final Log log = LogFactory.getLog(SelectionController.class);

    //~ Instance fields --------------------------------------------------------------------------------------------------------

    /** The current transaction for the currently dragged object. */
    private UndoTransaction transaction = null;
    private boolean dirty = false;

    /** The last known mouse point (updated on every mouse event that tracks the pointer). */
    private Point pressPoint = null;

    /** The point where the mouse was pressed (set on press, cleared on release). */
    private Point startPoint = null;

    /** The selection before the mouse press action occurred (updated every time a drag operation begins). */
    private final List selectionSnapshot = new ArrayList();

    /** The default object that is associated with a single-click. */
    private ICanvasObject targetObject = null;

    /** Secondary object target. */
    private ICanvasObject secondaryObject = null;

    /** The currently focused frame object. */
    private IFrameObject focusedFrame = null;

    /** The currently focused object (the objects that will receive mouse events). */
    private ICanvasObject hoverObject = null;

    /** The selection mode before any modifier keys were hit. */
    private SelectionMode baseMode = SelectionMode.SINGLE;

    /** The current selection mode. */
    private SelectionMode mode = SelectionMode.SINGLE;

    /** The anchor point for computing deltas. */
    private transient Point2D dragAnchor = null;

    /** The frames currently holding the focus, outermost first. */
    private List focusStack = new ArrayList(5);

    /** The frames about to receive the focus. */
    private transient List pendingFrames = new ArrayList(5);

    /** The Select All action instance. */
    private SimpleAction selectAllAction;

    /** The Single Selection action instance. */
    private SelectableAction singleSelectionAction;

    /** The Plural Selection action instance. */
    private SelectableAction pluralSelectionAction;

    //~ Methods ----------------------------------------------------------------------------------------------------------------

    /**
     * Sets the last known mouse point.
     *
     * @param pressPoint
     */
    private void setPressPoint(Point pressPoint) {
        this.pressPoint = pressPoint;
    }

    /**
     * Marks the starting point of a drag operation.
     *
     * @param startPoint A new starting point.
     */
    private void setStartPoint(final Point startPoint) {
        this.startPoint = startPoint;
    }

    private ICanvasObject getTargetObject() {
        return targetObject;
    }

    private void setTargetObject(ICanvasObject targetObject) {
        this.targetObject = targetObject;
    }

    private ICanvasObject getSecondaryObject() {
        return secondaryObject;
    }

    private void setSecondaryObject(ICanvasObject secondaryObject) {
        this.secondaryObject = secondaryObject;
    }

    /**
     * setMode is called only when the base mode actually changes, so the UI refresh happens only
     * then.
     */
    private void setBaseMode(final SelectionMode baseMode) {

        if (this.baseMode != baseMode) {
            this.baseMode = baseMode;

            setMode(baseMode);
        }
    }

    private void setMode(final SelectionMode mode) {

        if (this.mode != mode) {
            this.mode = mode;
            updateUI();
        }
    }

    private void updateUI() {

        ViewCanvas canvas = getViewCanvas();

        // The action states, cursor and status text are refreshed only when a canvas exists.
        if (canvas != null) {
            singleSelectionAction.setSelected(mode.isSingle());
            pluralSelectionAction.setSelected(mode.isPlural());

            // Update the cursor
            canvas.setCursor(mode.getCursorId());

            // Update the status bar.
            getApplication().getViewManager().showStatus(ResourceHelper.getString(mode.getDescriptionKey()));
        }
    }

    /**
     * Constructor.
     */
    public SelectionController() {
        super("default");
    }

    /**
     * Apply any relevant modifier keys and update the mode and cursor accordingly.
     *
     * @param state The current state of the modifier keys.
     */
    private void applyModifiers(final boolean state) {

        // While a modifier is held the active mode is the opposite of the base mode, and releasing
        // it returns to the base mode.
        if (state) {
            setMode( /* override */baseMode.getOpposite());
        } else {
            setMode( /* fallback */baseMode);
        }
    }

    private CommandManager getCommandManager() {
        return getApplication().getViewManager().getCommandManager();
    }

    // ~ Interactive methods -----------------------------------------------------

    /**
     * Handles mouse pressed events that occur on the controller. Note that
     * this is a rather low-level event of the event feedback loop. Mouse
     * clicks are processed elsewhere (see mouseReleased() for example).
     *
     * @param event Notification of a mouse pressed event.
     */
    @Override
    public void mousePressed(final MouseEvent event) {
        dragAnchor = event.getPoint();

        final Point point = event.getPoint();
        updateHover(event);

        final ISheet sheet = getActiveSheet();
        final ViewCanvas canvas = getViewCanvas();

        final ICanvasObject object = getActiveObject();

        if (object == null) {
            return; // Exit if there aren't any objects
        }

        // Give the current object a chance to handle the event.
        object.getController().mousePressed(sheet, canvas, event, true);

        // Relay the event up the tree.
        IFrame frame = object.getOwner();

        // Owners are tried from the innermost outward until one consumes the event. The hovered
        // object gets true and every owner gets false.
        while ((frame != null) && !event.isConsumed()) {
            ((ICanvasObject) frame).getController()
                                   .mousePressed(sheet, canvas, event, false);

            frame = frame.getOwner();
        }

        if (!event.isConsumed()) {

            // Unconsumed presses fall back to the focused frame, which is expected to be a
            // SketchFrameObject here.
            SketchFrameObject frameObject = (SketchFrameObject) getFocusedFrame();
            ISpace space = frameObject.getSpace();
            Vector2D position = space.toLogical(point);

            if (MouseEventUtils.isLeftClick(event)) {

                // Collect all fitting objects at the specified point.
                final List objects = findObjectsAt(point, (IFrame) frameObject);
                // The root frame (the page, hit at its edge) has no owner to be selected or moved in.
                objects.remove(sheet.getRootFrame());
                ICanvasObject defaultObject = null;
                ICanvasObject overrideObject = null;

                // Determine what the user has selected.
                // Repeated presses at the same position cycle through the objects found there.
                final int size = objects.size();
                ISelection selection = sheet.getSelection();

                if (size == 1) {
                    setSecondaryObject(null);
                    defaultObject = (ICanvasObject) objects.get(0);
                    setTargetObject(defaultObject);
                    event.consume(); // Handled when only one object is found.
                } else if (size > 1) {

                    // Find the object to be overridden (first from the top of the model that is selected).
                    int index;

                    for (index = 0; index < size; index++) {
                        defaultObject = (ICanvasObject) objects.get(index);

                        if (selection.contains(defaultObject)) {
                            break;
                        } // end if
                    }

                    // Choose the next object overriding it.
                    overrideObject = (ICanvasObject) objects.get(
                            (index == size) ? 0 : ((index + 1) % size));
                    // Cycling through stacked objects. The loop leaves index at the first hit that
                    // is already selected, and the next hit becomes the target, wrapping to 0 past
                    // the end. With 3 hits and index 1 selected, the target is hit 2; with index 2
                    // selected, the target is hit 0. When no hit is selected, index equals size,
                    // the target is hit 0 and the secondary is the last hit. The selected object
                    // is kept as the secondary so a plural click can swap it for the target.
                    setSecondaryObject(defaultObject);
                    setTargetObject(overrideObject);
                    assert defaultObject != overrideObject;

                    event.consume(); // Handled when multiple objects are found.
                } else /* if (size == 0) */{
                    setSecondaryObject(null);
                    setTargetObject(null);
                } // end if

                // Mark the starting point and remember the current selection.
                setPressPoint(point);
                // pressPoint follows every later event, while startPoint stays fixed until
                // release. It anchors the rubber band and lets a click be told apart from a drag.
                setStartPoint(point);
                selectionSnapshot.clear();
                // A copy of the selection is taken at press time, so the marquee in plural mode
                // can add to it without the changes piling up across drag events.
                selectionSnapshot.addAll(selection.list());
            } else {
                showPopupMenu(event);
            }

            // mouseDown is fired for left and other buttons alike, but only when no object
            // controller consumed the press.
            sheet.getEventTarget()
                 .dispatchMouseEvent("mouseDown", event, position);
        }
    }

    /**
     * A helper method that controls showing of the right-mouse popup menu.
     *
     * @param event
     */
    private void showPopupMenu(MouseEvent event) {

        if (event.isConsumed() || !MouseEventUtils.isPopupTrigger(event)) {
            return;
        }

        ISheet sheet = getActiveSheet();
        ViewCanvas canvas = getViewCanvas();

        CommandManager commandManager = getCommandManager();

        ICanvasObject object = getActiveObject();

        // A popup for an object needs an editable object other than the root frame. Right-clicking
        // an unselected object first makes it the only selection, so the menu acts on it.
        if ((object != null) && (object != sheet.getRootFrame()) &&
                ModelHelpers.isEditable(object, sheet)) {

            // ---- IT'S A COMPONENT CLICK ----
            if (!sheet.getSelection()
                          .list()
                          .contains(object)) {
                sheet.getSelection()
                         .replaceWith(object);
            }

            // The shared group is reset and refilled by the clicked object's controller every
            // time, so entries never carry over from a previous object.
            CommandGroup cNode = commandManager.getGroup("default-popup");

            if (cNode != null) {

                // Clear the group.
                cNode.reset(false);

                // Allow the object to fill in the group.
                object.getController().populatePopupMenu(sheet, canvas, event, cNode);

                JPopupMenu popupMenu = cNode.createPopupMenu();
                popupMenu.show(canvas.getComponent(), event.getX(), event.getY());
            }
        }
        else if (focusedFrame == sheet.getRootFrame()) {
            CommandGroup cNode = commandManager.getGroup("empty-popup");

            // The empty-area menu is shown only when it has entries and the sheet is in editor
            // mode.
            if (
                (cNode != null) && (cNode.getMemberCount() > 0) && ModelHelpers.isEditor(sheet)
            ) {
                JPopupMenu popupMenu = cNode.createPopupMenu();
                popupMenu.show(canvas.getComponent(), event.getX(), event.getY());
            }
        }
    }

    /**
     * Handles mouse released events that occur on the controller.
     *
     * @param event Notification of a mouse released event.
     */
    @Override
    public void mouseReleased(final MouseEvent event) {

        super.mouseReleased(event);

        dragAnchor = null;

        // Get common variables
        final Point point = event.getPoint();
        ViewCanvas canvas = getViewCanvas();
        ISheet sheet = getActiveSheet();
        final Vector2D position = getFocusedFrame().getSpace()
                                                   .toLogical(point);

        // Update the cursor.
        canvas.setCursor(mode.getCursorId());

        // Drag movements are gathered into one transaction and committed once on release, so a
        // whole drag undoes as a single step.
        if (dirty == true) {
            ensureTransaction();

            transaction.commit();
            this.dirty = false; // Reset the dirty flag.

        } // end if

        updateHover(event);

        // Broadcast the MouseUp feedback locally.
        ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().mouseReleased(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .mouseReleased(sheet, canvas, event, false);

                frame = frame.getOwner();
            }
        } // end if

        if (!event.isConsumed()) {

            // Broadcast the event globally
            sheet.getEventTarget()
                 .dispatchMouseEvent("mouseUp", event, position);
        } // end if

        getViewCanvas()
                .clearSelectionRect();

        // Handle popup triggers.
        showPopupMenu(event);

        // A consumed event, or a release at a different point than the press, is a drag, not a
        // click. Selection changes for clicks are skipped and only the pointer state is updated.
        if (event.isConsumed() || !point.equals(startPoint)) {
            setPressPoint(point);
            setStartPoint(null);

            return; // bail out for drag operations
        } // end if

        ISelection selection = sheet.getSelection();

        // Default function for mouse clicks is to set the single selection.
        // If multiple selection mode is enabled, however, a single click will toggle
        // selection state for the clicked-in object.
        final ICanvasObject foundObject = getTargetObject();

        // In plural mode a click toggles the target. When the target is added, the secondary
        // object (the previously selected one in a stack of hits) is removed, so repeated clicks
        // cycle the selection through the stack.
        if (mode.isPlural()) {
            // See whether we need to add this object to the selection.
            if (
                (foundObject != null) &&
                    foundObject.getController()
                                   .isSelectableAt(sheet, canvas, point)
            ) {

                if (
                    !selection.contains(foundObject)
                ) {
                    selection.add(foundObject);

                    if (
                        getSecondaryObject() != null
                    ) {
                        selection.remove(getSecondaryObject());
                    } // end if
                } else {
                    selection.remove(foundObject);
                } // end if
            } // end if
        } else {
            // In single mode the selection is always cleared first, so a click on empty space or
            // on an unselectable point leaves nothing selected.
            selection.clear();

            // In simple selection mode, replace the current selection when a single click occurs
            // within an object's bounds.
            if (
                (foundObject != null) &&
                    foundObject.getController()
                                   .isSelectableAt(sheet, canvas, point)
            ) {
                selection.add(foundObject);
            } // end if
        }

        setPressPoint(point);

        setStartPoint(null);
    }

    /**
     * Handles mouse moved events that occur on the controller. Mouse move
     * events always go to the currently selected controller in the view.
     *
     * @param event Notification of a mouse moved event.
     */
    @Override
    public void mouseMoved(final MouseEvent event) {

        super.mouseMoved(event);

        final ISheet sheet = getActiveSheet();
        ViewCanvas canvas = getViewCanvas();
        Point point = event.getPoint();

        // Adjust common items.
        updateHover(event);

        applyModifiers(event.isControlDown() || event.isShiftDown());

        // Update the cursor according to the mode.
        canvas.setCursor(mode.getCursorId());

        // Broadcast the MouseMove feedback locally.
        ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().mouseMoved(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .mouseMoved(sheet, canvas, event, false);

                frame = frame.getOwner();
            }

            if (
                !ModelHelpers.isSelectable(object, sheet) &&
                    !ModelHelpers.isEditable(object, sheet)
            ) {
                canvas.hideTooltip();

                canvas.clearRollover();
            } else {

                // Update label tip.
                canvas.showTooltip(point, object.getController()
                                               .getTooltip());

                final ICanvasObject viewObject = object;

                // ---- HOTSPOT FEEDBACK ----
                if (
                    viewObject.getController()
                              .isHotSpotAt(sheet, canvas, point)
                ) {

                    canvas.setRolloverObject(object);
                } else {
                    canvas.clearRollover();
                } // end else
            } // end else
        } else {

            // ---- REMOVE FEEDBACK ----
            canvas.hideTooltip();
            canvas.clearRollover();
        } // end else

        if (!event.isConsumed()) {

            // Broadcast the event globally.
            final Vector2D position = getFocusedFrame().getSpace()
                                                       .toLogical(point);
            sheet.getEventTarget()
                 .dispatchMouseEvent("mouseMove", event, position);
        } // end if

        // Save the current point for other events to access.
        setPressPoint(point);
    }

    /**
     * Handles mouse clicked events that occur on the controller.
     *
     * @param event Notification of a mouse clicked event.
     */
    @Override
    public void mouseClicked(final MouseEvent event) {

        final ISheet sheet = getActiveSheet();
        final ViewCanvas canvas = getViewCanvas();
        final Point point = event.getPoint();

        // A double-click in plural mode works like a single-mode click: it clears the selection
        // and selects only the target.
        if (mode.isPlural() && (event.getClickCount() >= 2)) {
            final ISelection selection = sheet.getSelection();

            // Double-click in multiple-selection mode acts like a single click in the single-selection mode.
            selection.clear();

            final ICanvasObject object = getTargetObject();

            if (object != null) {

                if (
                    object.getController()
                          .isSelectableAt(sheet, canvas, point)
                ) {
                    selection.add(object);
                } // end if
            } // end if
        } // end if

        // Update common items.
        updateHover(event);

        // Broadcast the click feedback locally.
        ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().mouseClicked(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .mouseClicked(sheet, canvas, event, false);

                frame = frame.getOwner();
            }
        }

        if (!event.isConsumed()) {

            // Broadcast the event globally.
            final Vector2D position = getFocusedFrame().getSpace()
                                                       .toLogical(point);
            sheet.getEventTarget()
                 .dispatchMouseEvent("click", event, position);
        } // end if
    }

    /**
     * Handles mouse dragged events that occur on the controller. Drag
     * operations begin with a mouse pressed event.
     *
     * @param event Notification of a mouse dragged event.
     */
    @Override
    public void mouseDragged(final MouseEvent event) {
        final Point point = event.getPoint();
        ViewCanvas canvas = getViewCanvas();
        ISheet sheet = getActiveSheet();

        // Broadcast the MouseDrag feedback locally.
        ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().mouseDragged(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .mouseDragged(sheet, canvas, event, false);

                frame = frame.getOwner();
            }

            if (!event.isConsumed()) {
                final Vector2D position = ((SketchFrameObject) getFocusedFrame()).getSpace()
                                                                                 .toLogical(point);

                final ISelection selection = sheet.getSelection();

                if (pressPoint != null) {
                    canvas.clearRollover();

                    // The delta is taken against the previous event's point, not the press point,
                    // so each drag event moves by the increment only. For example, from (100,50)
                    // to (103,48) the delta is dx 3, dy -2.
                    final int dx = point.x - pressPoint.x;
                    final int dy = point.y - pressPoint.y;

                    // Nothing to do if point difference is zero.
                    if ((dx == 0) && (dy == 0)) {
                        ;
                    } else if (MouseEventUtils.isDragButton(event)) {

                        final ICanvasObject target = getTargetObject();

                        if (target != null) {
                            // Dragging an unselected object selects it first. Single mode replaces
                            // the selection, while plural mode adds to it, so the object moves
                            // along with what was already selected.
                            if (
                                !selection.contains(target) &&
                                    target.getController()
                                                  .isSelectableAt(sheet, canvas, point)
                            ) {

                                if (mode.isSingle()) {
                                    selection.replaceWith(target);
                                } else {
                                    selection.add(target);
                                }
                            }

                            if (!selection.list().isEmpty()) {

                                if (
                                    dragAnchor != null
                                ) {

                                    // The pointer offset is measured from dragAnchor, not from the
                                    // last event, because snapping needs the whole displacement.
                                    // moveObjects returns the snapped anchor for the next event,
                                    // or null when it did not snap. In that case the anchor
                                    // follows the pointer instead.
                                    dragAnchor = moveObjects(
                                            selection.list(), dx, dy, point.x -
                                                dragAnchor.getX(), point.y -
                                                dragAnchor.getY()
                                        ); // Snapping

                                    // Check if adjustment was applied.
                                    if (dragAnchor == null) {
                                        dragAnchor = point;
                                    } // end if
                                } else {
                                    // With no anchor, the move is unsnapped and its return value
                                    // is ignored.
                                    moveObjects(selection.list(), dx, dy, 0.0d, 0.0d);
                                }

                                // This marks that drag movements are waiting in the transaction
                                // for mouseReleased to commit.
                                dirty = true;
                            }
                        } else {

                            // Rubber-band selection.
                            selectMarquee(sheet, canvas, selection, point);
                        } // end else
                    } else {

                        // Update the cursor according to the mode.
                        canvas.setCursor(mode.getCursorId());
                    } // end else
                } // end if

                sheet.getEventTarget()
                     .dispatchMouseEvent("mouseDrag", event, position);
            } // end if
        } // end if

        setPressPoint(point);
    }

    /**
     * Detects all objects within the marquee selection bounds (rubber band) and selects them.
     *
     * @param sheet
     * @param canvas
     * @param selection
     * @param point A (changing) pointer which points to the final corner of the selection rectangle (the first one is startPoint and
     * is fixed).
     */
    private void selectMarquee(
        final ISheet sheet, final ViewCanvas canvas, final ISelection selection, final Point point
    ) {

        // startPoint is set only by a left press on this tool, so without one there is no rubber
        // band to draw.
        if (startPoint != null) {

            // If it's not empty, then the drag button is pressed at the moment.
            canvas.setCursor(mode.getCursorId());

            // Retrieve the rectangular coords of this rubber-band selection, which is dynamic (changing by mouse
            // movements).
            final int left = Math.min(startPoint.x, point.x);
            final int top = Math.min(startPoint.y, point.y);
            // The rectangle is normalised so that dragging up or left still gives a positive size.
            // A start of (10,20) and a pointer at (4,30) give left 4, top 20, width 6 and height
            // 10.
            final int width = Math.abs(startPoint.x - point.x);
            final int height = Math.abs(startPoint.y - point.y);

            // Create the selection rectangle.
            final Rectangle selectionRect = new Rectangle(left, top, width, height);

            final Filter predicate1 = new VisibilityFilter(
                    !sheet.getSettings().isShowHidden()
                );

            final Filter predicate2 = new IntersectsFilter(
                    sheet, canvas, selectionRect
                );

            final Filter predicate = new AndFilter(predicate1, predicate2);

            final List list = ModelHelpers.findObjects(
                    getFocusedFrame().getObjects(), predicate
                );

            // The selection is rebuilt from scratch on every drag event, so shrinking the rubber
            // band deselects objects again. In plural mode the selection taken at press time is
            // restored first, and the band only adds to it.
            selection.clear(); // Clear and add any remnant objects if mode is multiple-selection.

            if (mode.isPlural())
            {
                selection.add(selectionSnapshot);
            } // end if

            if (!list.isEmpty()) {

                // Add found objects (either replacing the current selection (if any and simple-selection is switched) or
                // adding to this selection).
                selection.add(list);
            } // end if

            // Update the selection rectangle.
            canvas.setSelectionRect(selectionRect);
        }
    }

    /**
     * Handles mouse exited events that occur on the controller.
     *
     * @param event Notification of a mouse exited event.
     */
    @Override
    public void mouseExited(final MouseEvent event) {

        // Exit handling is skipped during a drag, so leaving the canvas mid-drag keeps the hover
        // and focus state.
        if (!MouseEventUtils.isDragButton(event)) {

            // Only when no drag button is pressed.
            super.mouseExited(event);
        } // end if
    }

    /**
     * Handles mouse entered events that occur on the controller.
     *
     * @param event Notification of a mouse entered event.
     */
    @Override
    public void mouseEntered(final MouseEvent event) {

        super.mouseEntered(event);

        applyModifiers(event.isControlDown() || event.isShiftDown());

        final ViewCanvas canvas = getViewCanvas();

        // Update the cursor.
        canvas.setCursor(mode.getCursorId());
    }

    /**
     * Handles key pressed events that occur on the controller.
     *
     * @param event Notification of a key pressed event.
     */
    @Override
    public void keyPressed(final KeyEvent event) {
        final ISheet sheet = getActiveSheet();

        // Let the active object handle the event first.
        final ICanvasObject object = getActiveObject();
        final ViewCanvas canvas = getViewCanvas();

        if (object != null) {
            object.getController().keyPressed(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .keyPressed(sheet, canvas, event, false);

                frame = frame.getOwner();
            }
        } // end if

        final ISelection selection = sheet.getSelection();

        if (!event.isConsumed()) {
            sheet.getEventTarget()
                 .dispatchKeyEvent("keyDown", event);

            if (!selection.list().isEmpty()) {
                int dx = 0;
                int dy = 0;

                switch (event.getKeyCode()) {
                case KeyEvent.VK_LEFT:
                    dx = -1;

                    break;

                case KeyEvent.VK_RIGHT:
                    dx = 1;

                    break;

                case KeyEvent.VK_UP:
                    dy = -1;

                    break;

                case KeyEvent.VK_DOWN:
                    dy = 1;

                    break;

                case KeyEvent.VK_ESCAPE:
                default:
                    break;
                }

                // Arrow keys nudge the selection by one screen pixel. The moves collect in the
                // transaction until the key is released.
                if ((dx != 0) || (dy != 0)) {
                    moveObjects(selection.list(), dx, dy, 0.0d, 0.0d);
                } // end if
            } // end if
        } // end if

        // Apply any key modifiers.
        if (
            (event.getKeyCode() == KeyEvent.VK_SHIFT) ||
                (event.getKeyCode() == KeyEvent.VK_CONTROL)
        ) {
            applyModifiers(true);
        } // end if

        // Escape works in a fixed order: it clears the selection first, then cancels scheduled
        // tasks, then clears the tracer, and only then passes to the canvas. Each press handles
        // just one of these.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {

            // Try removing selection at first.
            if (!selection.list().isEmpty()) {
                selection.clear();
            } else {

                // Then go on to other possible 'Esc' occupiers.
                final TaskScheduler timer = getActionDispatcher().getTimer();

                if (timer.hasScheduledTasks()) {
                    timer.cancelAll();
                } else if (!sheet.getTracer().all().isEmpty()) {
                    sheet.getTracer()
                            .clear();
                } else {
                    canvas.handleEscape();
                }
            }
        } // end if
    }

    /**
     * Handles key released events that occur on the controller.
     *
     * @param event Notification of a key released event.
     */
    @Override
    public void keyReleased(final KeyEvent event) {
        final ISheet sheet = getActiveSheet();
        final ViewCanvas canvas = getViewCanvas();
        final ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().keyReleased(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .keyReleased(sheet, canvas, event, false);

                frame = frame.getOwner();
            }
        } // end if

        final ISelection selection = sheet.getSelection();

        if (!event.isConsumed()) {
            sheet.getEventTarget()
                 .dispatchKeyEvent("keyUp", event);

            if (!selection.list().isEmpty()) {
                ensureTransaction();

                // Releasing an arrow key commits the nudges made while it was held, so a held key
                // undoes as one step.
                switch (event.getKeyCode()) {
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:

                    // Consider that all arrow-movements (and, respectively, transactions) are over.
                    transaction.commit();

                    break;

                case KeyEvent.VK_ESCAPE:
                default:
                    break;
                } // end switch
            } // end if
        } // end if

        // Apply any key modifiers.
        if (
            (event.getKeyCode() == KeyEvent.VK_SHIFT) ||
                (event.getKeyCode() == KeyEvent.VK_CONTROL)
        ) {
            applyModifiers(false);
        } // end if
    }

    /**
     * Handles key typed events that occur on the controller.
     *
     * @param event Notification of a key typed event.
     */
    @Override
    public void keyTyped(KeyEvent event) {
        final ISheet sheet = getActiveSheet();
        final ViewCanvas canvas = getViewCanvas();
        final ICanvasObject object = getActiveObject();

        if (object != null) {
            object.getController().keyTyped(sheet, canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .keyTyped(sheet, canvas, event, false);

                frame = frame.getOwner();
            }
        } // end if

        if (!event.isConsumed()) {

            // Broadcast the event globally.
            sheet.getEventTarget()
                 .dispatchKeyEvent("keyType", event);
            super.keyTyped(event);
        } // end if
    }

    /**
     * Handle mouse wheel events that occurred on this controller.
     *
     * @param event Notification of a mouse wheel event.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {

        final ICanvasObject object = getActiveObject();

        if (object != null) {
            final ISheet sheet = getActiveSheet();
            final ViewCanvas canvas = getViewCanvas();

            // Give the current object a chance to handle the event.
            object.getController().mouseWheelMoved(sheet, (BoundsContext) canvas, event, true);

            // Relay the event up the tree.
            IFrame frame = object.getOwner();

            while ((frame != null) && !event.isConsumed()) {
                ((ICanvasObject) frame).getController()
                                       .mouseWheelMoved(sheet, (BoundsContext) canvas, event, false);
                frame = frame.getOwner();
            }
        }

        if (!event.isConsumed()) {
            super.mouseWheelMoved(event); // delegate to super
        }
    }

    /**
     * Handles focus lost events that occur for the controller.
     *
     * @param event Notification of a focus lost event.
     */
    @Override
    public void focusLost(final FocusEvent event) {

        super.focusLost(event);
        // The modifiers are cleared on focus changes, because a key release may have gone to
        // another component.
        applyModifiers(false);
    }

    /**
     * Handles focus gained events that occur for the controller.
     *
     * @param event Notification of a focus gained event.
     */
    @Override
    public void focusGained(final FocusEvent event) {

        super.focusGained(event);

        applyModifiers(false);
    }

    // Event abort functions ------------------------------------------------------------------------------------------------------------

    /**
     * Cancels a drag operation.
     */
    @Override
    public void cancelConstruction() {
        setPressPoint(null);

        // The hover object ends its work in the transaction it was handed first (a spun
        // parameter commits its value as one undo step), as the tool is left.
        changeHover(getFocusedFrame(), null);

        // Rollback any drag operations.
        ensureTransaction();
        // Cancelling rolls back every move gathered in the current transaction.
        transaction.rollback();

        // Clear the selection too.
        final ISheet sheet = getActiveSheet();

        sheet.getSelection()
             .clear();
    }

    // Reset function -------------------------------------------------------------------------------------------------------------------

    /**
     * Resets the controller. The controller transitions itself into a default
     * state.
     */
    @Override
    public void resetState() {
        if (hoverObject != null) {
            // A null new hover tells the old object that nothing replaces it. It is told before
            // the commit, so it ends its work in the transaction it was handed.
            hoverObject.getController().hoverExited(getActiveSheet(), getViewCanvas(), (ICanvasObject) null);
            hoverObject = null;
        }

        // Reset commits rather than rolls back, so moves already made are kept as an undo step.
        ensureTransaction();
        // Commit any dragging operations.
        this.dirty = false;
        transaction.commit();

        // Clear pending actions.
        selectionSnapshot.clear();

        // These need to be reset to clear their effects on the next operation.
        setPressPoint(null);
        setStartPoint(null);
        setTargetObject(null);
        setSecondaryObject(null);

        // Passing null deactivates every frame on the focus stack.
        setFocusedFrame(null);

        applyModifiers(false);

        // Reset selection label and status
        singleSelectionAction.setSelected(false);
        pluralSelectionAction.setSelected(false);

        // Remove the tooltip and the selection rectangle.
        getViewCanvas()
                .hideTooltip();
        getViewCanvas()
                .clearSelectionRect();
    }

    /**
     * Finds all visible objects that can be hit at the given point and returns them in a list.
     *
     * @param point
     * @param frame
     * @return The objects found at the point.
     */
    private List findObjectsAt(final Point point, final IFrame frame) {

        final HitCollector hitCollector = createSelectionVisitor(point);

        ModelHelpers.visit(findVisibleObjects(getActiveSheet(), point), hitCollector);

        return hitCollector.getResult();
    }

    /**
     * Finds the top-most object hit at the specified point among the visible objects.
     *
     * @param point The screen coordinates of the hit.
     * @param owner
     * @return The object which is hit, or null.
     */
    private ICanvasObject findTopObject(
        final Point point, final IFrameObject owner
    ) {
        final TopHitFinder hitVisitor = createHitVisitor(point);

        ModelHelpers.visit(findVisibleObjects(getActiveSheet(), point), hitVisitor);

        final ICanvasObject result = hitVisitor.getResult();

        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * Finds the top-most frame object for the given point.
     * @param point
     * @return
     */
    private IFrameObject findTopFrame(final Point point) {

        return ModelHelpers.findTopFrame(getActiveSheet(), point);
    }

    // Focusing -------------------------------------------------------------------------------------------------------------------------

    /**
     * Updates the focused frame and the hover objects in one piece for efficiency.
     *
     * @param event
     */
    private void updateHover(final MouseEvent event) {
        final Point point = event.getPoint();
        final IFrameObject topFrame = findTopFrame(point);
        final ICanvasObject topObject = findTopObject(point, topFrame);

        // When the pointer is over a frame itself, that frame becomes the hover object and its
        // owner becomes the focused frame. Otherwise the frame containing the point keeps the
        // focus.
        if (topFrame == topObject) {
            changeHover((IFrameObject) (topObject.getOwner()), topObject);
        }
        else {
            changeHover(topFrame, topObject);
        } // end else
    }

    /**
     * Change the hover object, invoking all changes on deactivation/activation.
     *
     * @param newFrame
     * @param newHover
     */
    private void changeHover(final IFrameObject newFrame, final ICanvasObject newHover) {
        ensureTransaction();

        final ISheet sheet = getActiveSheet();
        final ViewCanvas canvas = getViewCanvas();
        final ICanvasObject oldHover = hoverObject;

        // Deactivate the old object.
        if ((oldHover != null) && (oldHover != newHover)) {
            // The old hover is told which object takes over, and the new one is told which object
            // it replaced. Nothing fires when the hover object is unchanged.
            oldHover.getController().hoverExited(sheet, canvas, newHover);
        }

        // The focus changes between exit and enter, so hoverEntered already sees the new focused
        // frame. Over the root frame's own edge there is no owning frame: the root frame keeps the
        // focus, as on activation.
        setFocusedFrame((newFrame != null) ? newFrame : sheet.getRootFrame());

        // Activate the new object.
        if ((newHover != null) && (oldHover != newHover)) {
            newHover.getController()
                                 .hoverEntered(sheet, canvas, oldHover, transaction);
        } // end if

        hoverObject = newHover;
    }

    /**
     * Sets the focused frame of this controller, notifying the frames that lose
     * and gain the focus.
     *
     * @param newFocusedFrame A new focused frame or null to disable focusing.
     */
    public void setFocusedFrame(final IFrameObject newFocusedFrame) {
        ensureTransaction();

        final IFrameObject oldFocusedFrame = focusedFrame;

        if (newFocusedFrame != oldFocusedFrame) {

            int firstSharedIndex = -1;

            pendingFrames.clear();

            // This walks from the new focused frame up through its owners and stops at the first
            // frame already on the focus stack. Only the frames visited before that point are new
            // and need activating; the shared frame and everything below it keep their focus.
            for (IFrame frame = newFocusedFrame; frame != null;
                    frame = frame.getOwner()) {

                if (
                    focusStack.contains(frame)
                ) {
                    firstSharedIndex = focusStack.indexOf(frame);

                    break;
                } // end if

                pendingFrames.add((IFrameObject) frame);
            } // end for

            final ViewCanvas canvas = getViewCanvas();
            final ISheet sheet = getActiveSheet();

            // Frames are deactivated from the end of the focus stack back to just past the shared
            // ancestor. When no ancestor is shared, firstSharedIndex stays -1 and every frame on
            // the stack is deactivated and removed. For example, with a stack of size 4 and a
            // shared frame at index 1, entries 3 and then 2 are removed.
            for (int i = focusStack.size() - 1; i > firstSharedIndex; i--) {
                final IFrameObject disabledFrame = (IFrameObject) focusStack.get(
                        i
                    );
                disabledFrame.getController()
                                      .frameDeactivated(sheet, canvas, newFocusedFrame);
                focusStack.remove(i);
            } // end for

            // Newly focused frames are activated in the order they were collected, starting at
            // newFocusedFrame and moving toward its owners. Each is inserted just after the shared
            // ancestor, so the stack stays outermost first. Each one receives the
            // current transaction, so changes they make while activating go into the same undo
            // unit.
            for (final Iterator i = pendingFrames.iterator();
                    i.hasNext();) {
                final IFrameObject enabledFrame = (IFrameObject) i.next();
                enabledFrame.getController()
                                     .frameActivated(
                    sheet, canvas, newFocusedFrame, transaction
                );
                focusStack.add(firstSharedIndex + 1, enabledFrame);
            } // end for

            // The frame losing focus is repainted before the field is overwritten, so its focus
            // feedback is drawn away.
            if (focusedFrame != null) {
                canvas.repaintFrame(focusedFrame);
            } // end if

            focusedFrame = newFocusedFrame;
        } // end if

        // The list is emptied again so it holds no frame references between calls, including when
        // the focused frame did not change.
        pendingFrames.clear();
    }

    /**
     * Return the object that currently has the focus for this controller: the
     * hover object if there is one, the focused frame otherwise.
     *
     * @return The focused object or null if no object has focus.
     */
    private ICanvasObject getActiveObject() {

        // Give preference to hover object
        if (hoverObject != null) {
            return hoverObject;
        } // end if

        return focusedFrame;
    }

    /**
     * Moves selected objects by a (dx, dy) vector in screen coordinates.
     *
     * @param selection The objects to move.
     * @param dx X-offset.
     * @param dy Y-offset.
     * @param startX X-offset of the pointer from the drag anchor, used for snapping.
     * @param startY Y-offset of the pointer from the drag anchor, used for snapping.
     * @return A new motion anchor adjusted with the snapping applied, or null if no snapping was applied.
     */
    private Point2D moveObjects(final List selection, final int dx, final int dy, final double startX, final double startY) {
        ensureTransaction();

        // Perform movements.
        final Map frameMap = new HashMap(); // owner frame -> list of its objects to move

        for (final Iterator i = selection.iterator(); i.hasNext();) {
            final ICanvasObject target = (ICanvasObject) i.next();

            // Если объект существует актуально.
            if (target.isValid()) {
                // Objects whose owner is also selected are skipped. Moving the owner already
                // carries them, and queuing them as well would move them twice.
                final IFrame fo = target.getOwner();

                // Skip objects whose owner is moved as well.
                if (!selection.contains(fo)) {

                    // Push the target onto the owner's stack.
                    List targets = (List) frameMap.get(fo);

                    if (targets == null) {
                        targets = new ArrayList();
                        frameMap.put(fo, targets);
                    } // end if

                    targets.add(target);
                } // end if
            } // end if
        } // end for

        // Snapping is only applied when all objects belong to the same frame.
        final Map resultMovements;

        // Snapping needs exactly one owner frame and an active drag anchor. Keyboard moves and
        // mixed-frame selections fall through to the plain per-frame movement below.
        if ((frameMap.size() == 1) && (dragAnchor != null)) {
            final SketchFrameObject frame_ = (SketchFrameObject) frameMap.keySet()
                                                                     .iterator()
                                                                     .next();

            SnapType snapType = frame_.getSnapType();
            AWTEvent evt = EventQueue.getCurrentEvent();

            // The modifier state is read from the event currently being dispatched, so holding the
            // modifier inverts the frame's snap setting for this move only.
            if (evt instanceof InputEvent) {
                snapType = snapType.toggle(
                        MouseEventUtils.isModifierDown((InputEvent) evt)
                    );
            } // end if

            if (snapType.isSnap()) {
                final List affectedList = (List) frameMap.get(frame_);

                if (affectedList.size() >= 1) {

                    // The top-left point of the objects is the root of snapping.
                    Vector2D rootPointLocal = topLeftOf(affectedList);

                    if (rootPointLocal != null) {

                        ISpace space = frame_.getSpace();

                        // Example: if the root point is (10,40) and the pointer moved a logical
                        // (3,-2) from the anchor, the end point is (13,38). It is snapped, and the
                        // difference from (10,40) becomes the translation applied to every object.
                        Vector2D endPointLocal = rootPointLocal.add(
                                space.vectorToLogical(startX, startY)
                            );

                        // Snap the end point and move objects by its distance from the root point.
                        Vector2D dstPoint = snapType.snapToGrid(endPointLocal, frame_).diff(rootPointLocal);

                        for (final Iterator i = affectedList.iterator();
                                i.hasNext();) {

                            final ICanvasObject target = (ICanvasObject) i.next();

                            MoveAction request = new MoveAction(
                                    target, dstPoint /* translation vector in frame c-sys */
                                );
                            transaction.addAction(request);
                        } // end for

                        if (affectedList.size() == 1) {
                            transaction.setDescription(

                                ResourceHelper.formatMessage(
                                    "undo.move.description.single",
                                    ((ICanvasObject) affectedList.get(0)).toString(FormatType.STRICT_PLAIN)
                                         .getText()
                                )
                            );
                        } else {
                            transaction.setDescription(

                                ResourceHelper.formatMessage("undo.move.description.group", affectedList.size())
                            );
                        } // end if

                        // The anchor is advanced by the snapped translation in logical space and
                        // then converted back to screen coordinates. The next drag offset is
                        // therefore measured from where the objects actually landed, not from the
                        // raw pointer.
                        return space.toScreen(space.toLogical(dragAnchor).add(dstPoint)); // new anchor for next mouse-move event
                    } // end if
                } // end if
            } // end if
        } // end if

        // Otherwise, compute the movements per frame.
        resultMovements = new HashMap(selection.size());

        for (final Iterator i = frameMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            final IFrame frame_ = (IFrame) e.getKey();

            final List affectedList = (List) e.getValue();
            // The screen delta is converted into each frame's own logical space, so objects in
            // frames with different scales or orientations each get a matching vector.
            final MovementSolver processor = MovementSolver.computeMovements(
                    affectedList, frame_.getSpace().vectorToLogical(dx, dy)
                );

            resultMovements.putAll(processor.collectOwnMovements());
        } // end for

        if (!resultMovements.isEmpty()) {
            // The key set is a view of the map, so i.remove() below drops the entry from
            // resultMovements too. The size test afterwards then counts only the objects that
            // really move.
            final Set keysToMove = resultMovements.keySet(); // backed by the map, removals apply to it

            for (
                Iterator i = keysToMove.iterator();
                    i.hasNext();
            ) {
                final ICanvasObject target = (ICanvasObject) i.next();

                Vector2D dstPointL = (Vector2D) resultMovements.get(target);

                // abs2 compares the squared length, so only zero translations are dropped and no
                // square root is needed.
                if (dstPointL.abs2() > 0.0) {
                    MoveAction request = new MoveAction(
                            target, dstPointL /* translation vector in frame c-sys */
                        );
                    transaction.addAction(request);
                }
                else {

                    // Objects that don't move are dropped.
                    i.remove();
                } // end else
            } // end for

            if (keysToMove.size() == 1) {
                transaction.setDescription(

                    ResourceHelper.formatMessage(
                        "undo.move.description.single",
                        ((ICanvasObject) keysToMove.iterator()
                                                  .next()).toString(
                            FormatType.STRICT_PLAIN
                        ).getText()
                    )
                );
            } else {
                transaction.setDescription(

                    ResourceHelper.formatMessage("undo.move.description.group", keysToMove.size())
                );
            } // end if
        } // end if

        return null;
    }

    /**
     * Returns the 'top left' point of given objects, as the (leftmost, topmost) pair of points of objects, with regard to vertical
     * inversion of the Cartesian coordinates.
     *
     * @param targetList
     * @return The point with minimum x and maximum y coordinates, or null if any of the objects can't be moved directly.
     */
    private static Vector2D topLeftOf(List targetList) {
        // Both values start at opposite infinities so the first origin seen replaces them. If no
        // object in the list is ILocalizable, the result stays at (+inf, -inf).
        double topLeftPointX = Double.POSITIVE_INFINITY;
        double topLeftPointY = Double.NEGATIVE_INFINITY;

        for (
            final Iterator ot = targetList.iterator();
                ot.hasNext();
        ) {
            final ICanvasObject target_ = (ICanvasObject) ot.next();

            if (
                !target_.isDirectlyMovable()
            ) {
                // A single object that cannot be moved directly disables snapping for the whole
                // group, because the caller treats null as "no root point".
                return null;
            }

            // Only localizable objects have a root point.
            if (
                target_ instanceof ILocalizable
            ) {

                final Vector2D startPoint = ((ILocalizable) target_).getOrigin();
                topLeftPointX = Math.min(startPoint.x, topLeftPointX);
                // The largest y is taken because y grows upward in the logical space, so the
                // topmost point has the maximum y.
                topLeftPointY = Math.max(startPoint.y, topLeftPointY); // y is inverted
            }
        }

        final Vector2D topLeftPoint = new Vector2D(topLeftPointX, topLeftPointY);
        return topLeftPoint;
    }

    // Life cycle -----------------------------------------------------------------------------------------------------------------------

    /**
     * Attaches this tool.
     *
     * @param context The context of the application.
     * @param listener
     */
    @Override
    public void attachQuietly(
        final IApplicationGlobal context, final IActionDispatcher listener
    ) {

        super.attachQuietly(context, listener);
    }

    /**
     * Removes all hard references from the plugin.
     */
    @Override
    public void detach() {

        super.detach();

        setTargetObject(null);
        setSecondaryObject(null);
        setFocusedFrame(null);

        selectionSnapshot.clear();

        hoverObject = null;
    }

    @Override
    protected void register() {

        singleSelectionAction = SelectableAction.createWithLabel(getActionDispatcher(), "single-selection", "default", SelectionMode.SINGLE);

        pluralSelectionAction = SelectableAction.createWithLabel(getActionDispatcher(), "plural-selection", "default", SelectionMode.PLURAL);

        selectAllAction = SimpleAction.createWithLabel(getActionDispatcher(), "select-all", "default", "select-all");
    }

    @Override
    protected void selectCommand(final ActionCommand action) {
    }

    @Override
    public void handleControllerEvent(final ActionControllerEvent event) {
        Object hint = event.getDefaultHint();

        final ISheet sheet = getActiveSheet();

        // Select-all returns early. It does not change the mode, does not reach the superclass,
        // and leaves the transaction alone.
        if ("select-all".equals(hint)) {

            final boolean showHidden = sheet.getSettings().isShowHidden();

            IFrameObject frame = getFocusedFrame();

            if (frame == null) {
                frame = sheet.getRootFrame();
            } // end if

            // Get all of the the objects from the active frame.
            final List objects = frame.getObjects();
            final List selected = new ArrayList(objects.size());

            // Use the helper method to visit all of the selectable objects.
            ModelHelpers.visit(objects, new HitVisitor() {
                public void visit(final ICanvasObject target) {

                    // Hidden frames are skipped together with everything inside them. Visible
                    // frames are recursed into, so nested objects are selected as well.
                    if (target.getVisibility().isActuallyVisible(showHidden)) {
                        selected.add(target);

                        if (target instanceof IFrameObject) {
                            ModelHelpers.visit(((IFrameObject) target).getObjects(), this);
                        } // end if
                    } // end if
                }
            });

            final ISelection selection = sheet.getSelection();
            selection.clear();
            selection.add(selected);

            return;
        }
        else {
            super.handleControllerEvent(event);
        } // end if

        // Items below cover either default actions or specific actions.
        // No mode means it's the default action.
        if (hint == null) {
            setBaseMode(SelectionMode.SINGLE);
        }
        else if (hint instanceof SelectionMode) {
            setBaseMode((SelectionMode) hint);
        }
        else {
            throw new IllegalArgumentException("Unknown hint:" + hint);
        } // end if

        // Update the UI.
        updateUI();

        // Reset any transaction in progress.
        if (transaction != null) {
            transaction.rollback();
        }

        transaction = sheet.getUndoManager().createTransaction(this);
        dirty = false;

        setFocusedFrame(sheet.getRootFrame());
    }

    private void ensureTransaction() {

        // A transaction is created lazily, and only while attached to an active sheet. Otherwise
        // the field may remain null.
        if ((transaction == null) && isAttached()) {
            ISheet sheet = getActiveSheet();

            if (sheet != null) {
                transaction = sheet.getUndoManager().createTransaction(this);
            } // end if
        } // end if
    }

    /**
     * Releases the resources held by this controller, rolling back any
     * transaction in progress.
     *
     * @return The status of whether it is possible to release this
     * controller.
     */
    @Override
    public boolean release() {

        if (transaction != null) {
            ISheet sheet = getActiveSheet();
            // The transaction is removed from the undo manager before it is rolled back. It is
            // then nulled so the next ensureTransaction creates a new one.
            sheet.getUndoManager().removeTransaction(transaction);
            transaction.rollback();
            transaction = null;
        } // end if

        return true;
    }

    // Selection-specific convenience functions -----------------------------------------------------------------------------------------

    /**
     * Builds a predicate to handle the selection tool.
     *
     * @return A predicate to handle the selection tool.
     */
    private Filter createSelectionFilter() {
        // An object is hit when it is visible under the current show-hidden setting and is either
        // exactly an IComponentObject or passes validation against the mode settings.
        return new AndFilter(
            new VisibilityFilter(
                !getActiveSheet().getSettings().isShowHidden()
            ), new AnyFilter(
                new ExactTypeFilter(IComponentObject.class),
                new ValidatedFilter(
                    TrueFilter.INSTANCE,
                    getApplication().getModeSettings()
                )
            )
        );
    }

    /**
     * Returns a visitor for collecting all objects that can be hit
     * (contains point within its bounds). The default implementation uses
     * the selection filter.
     *
     * @return A visitor all objects that can be hit.
     */
    private HitCollector createSelectionVisitor(Point point) {
        return new HitCollector(
            getActiveSheet(), getViewCanvas(), createSelectionFilter(),
            point,
            getApplication().getConstructionDefaults()
                            .getSelectionSpot()
        );
    }

    /**
     * Return a hit visitor that finds the top-most hit object where hitting
     * an object means that the point is within its bounds. The default
     * implementation uses the selection filter.
     *
     * @return A hit visitor for the selection tool.
     */
    private TopHitFinder createHitVisitor(Point point) {

        return new TopHitFinder(
            getActiveSheet(), getViewCanvas(), createSelectionFilter(),
            point,
            getApplication().getConstructionDefaults()
                            .getSelectionSpot()
        );
    }

    //~ Accessors --------------------------------------------------------------------------------------------------------------

    public IFrameObject getFocusedFrame() {
        return focusedFrame;
    }

    /**
     * Collects all visible objects of the sheet at the given point.
     *
     * @param sheet
     * @param point
     * @return The visible objects at the point.
     */
    public static Iterable findVisibleObjects(ISheet sheet, Point point) {
        ArrayList list = new ArrayList();
        // The hidden-object setting is passed on, so hidden objects count as visible only when the
        // sheet shows them.
        ModelHelpers.allVisible(sheet.getRootFrame(), point, sheet.getSettings().isShowHidden(), list);
        return list;
    }

    //~ Inner classes ----------------------------------------------------------------------------------------------------------

    private static final class SelectionMode extends rus.sketchpad.helpers.Enum {

        /** The instance for the default selection type. */
        public static final SelectionMode SINGLE = new SelectionMode(
                "single", true, "SINGLESELECTION_CURSOR",
                    ("controllers.singleselection.step1")
            );

        /** The instance for the multiple selection type. */
        public static final SelectionMode PLURAL = new SelectionMode(
                "plural", false, "PLURALSELECTION_CURSOR",
                    ("controllers.pluralselection.step1")
            );

        /**
         * True for SINGLE and false for PLURAL. isPlural is its negation, so the two are never
         * true together.
         */
        private final boolean single;

        /** The ID of the cursor image to use for the mode. */
        private final String cursorId;

        /** Short description of this controller's work. */
        private final String descriptionKey;

        /**
         * Constructor.
         *
         * @param name
         * @param single Either single selection mode or the plural one.
         * @param cursorId The ID of the cursor image to use for the mode.
         * @param descriptionKey A short description on how this tool works.
         */
        private SelectionMode(
            final String name, final boolean single, final String cursorId, final String descriptionKey
        ) {
            super(name);
            this.cursorId = cursorId;
            this.descriptionKey = descriptionKey;
            this.single = single;
        }

        //~ Methods ------------------------------------------------------------------------------------------------------------------

        /**
         * Returns the ID of the cursor image to use for the mode.
         *
         * @return The ID of the cursor image to use for the mode.
         */
        public String getCursorId() {
            return cursorId;
        }

        /**
         * Returns a short description on how this tool works.
         *
         * @return A short description on how this tool works.
         */
        public String getDescriptionKey() {
            return descriptionKey;
        }

        public boolean isSingle() {
            return single;
        }

        public boolean isPlural() {
            return !single;
        }

        public SelectionMode getOpposite() {

            // Only the two constants exist, so any other instance is a broken state.
            if (this == SINGLE) {
                return PLURAL;
            }
            else if (this == PLURAL) {
                return SINGLE;
            }
            else {
                throw new IllegalStateException("Unknown type " + this);
            } // end else
        }

        @Override
        public String toString() {
            return "SelectionMode[" + getName() + "]";
        }
    }
}
