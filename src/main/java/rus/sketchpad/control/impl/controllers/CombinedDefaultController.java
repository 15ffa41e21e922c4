/*
 * Implements the default canvas tool, which selects objects with clicks and rectangles, moves them
 * by dragging or with the arrow keys, scrolls with Space plus a drag, and opens context popups.
 * Each mouse or key handler first hands the event to the focused object's controller. If that does
 * not consume it, the handler passes it to the sheet's event target as a named event and then
 * applies its own selection or move logic. Moves are recorded as commands in an undo transaction
 * that execute opens, so execute must run before any event handler. The commit happens on mouse
 * release, arrow-key release and focus loss. Press state is captured in mousePressed and read by
 * the drag, release and click handlers.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.EventUtils;
import rus.sketchpad.control.impl.AbstractUserActionController;
import rus.sketchpad.control.impl.commands.SelectableActionCommand;
import rus.sketchpad.control.impl.commands.SimpleActionCommand;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.animation.TaskScheduler;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.InRectObjectFilter;
import rus.sketchpad.helpers.filters.OnlyVisibleObjectFilter;
import rus.sketchpad.helpers.filters.OrObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TrueObjectFilter;
import rus.sketchpad.helpers.filters.TypeObjectFilter;
import rus.sketchpad.helpers.undo.ITransaction;
import rus.sketchpad.helpers.undo.MoveObjectCommand;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.helpers.visitors.IObjectVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

public class CombinedDefaultController extends AbstractUserActionController {
    protected final static Log log = LogFactory.getLog(CombinedDefaultController.class);

    /**
     * Passed to the superclass constructor and used as the controller type when the action
     * commands are created.
     */
    public static final String TYPE_ID = "default";

    public static final String SINGLE_ID = "single-selection";
    public static final String PLURAL_ID = "plural-selection";
    /**
     * Also used as the hint of the select-all command, which is how execute tells that command
     * apart from the two mode toggles.
     */
    public static final String SELECT_ALL_ID = "select-all";

    public static final String SINGLE_CURSOR_ID = "SINGLESELECTION_CURSOR";
    public static final String PLURAL_CURSOR_ID = "PLURALSELECTION_CURSOR";
    public static final String ROLLOVER_CURSOR = "ROLLOVER_CURSOR_COMMON";

    /**
     * Undo transaction that collects the move commands. It is created in execute and handed to
     * focused objects and frames in focusGot. It is committed by mouseReleased, keyReleased and
     * focusLost, and rolled back by operationCancelled or when execute runs again.
     */
    private ITransaction transaction = null;

    /**
     * Screen point of the previous mouse event. Drags measure their delta against it, so each drag
     * event moves objects only by the increment since the last event.
     */
    private Point lastMouseEventLocation = null;
    /**
     * Set only on a left-button press and reset to null on release. A release at exactly this
     * point counts as a click, and rubber-band selection uses it as the fixed corner.
     */
    private Point mousePressedLocation = null;
    /**
     * Snapshot of the selection at the last left press. In plural mode it is re-added on each
     * rubber-band drag, so the rectangle extends the old selection instead of replacing it.
     */
    private final List selectedAtPress = new ArrayList();
    /**
     * Object chosen under the cursor at the last left press, after cycling through overlapping
     * candidates.
     */
    private ICanvasObject lastObjectPressed = null;
    /**
     * Object the cycling step moved away from. A plural-mode click removes it from the selection
     * when it adds lastObjectPressed.
     */
    private ICanvasObject previousObjectPressed = null;

    private IFrameObject focusedFrame = null;
    private ICanvasObject focusedObject = null;

    /**
     * True between the Space key press and its release. While it is set, a canvas-drag trigger
     * scrolls the view instead of moving or selecting.
     */
    private boolean spacePressed = false;
    /**
     * Mode picked through the selection commands. dynamicMode is the mode actually in effect, and
     * it is inverted while Shift or Ctrl is held.
     */
    private SelectionMode staticMode = SelectionMode.SINGLE;
    private SelectionMode dynamicMode = SelectionMode.SINGLE;

    private SimpleActionCommand selectAllCommand;
    private SelectableActionCommand singleSelectionCommand;
    private SelectableActionCommand pluralSelectionCommand;

    private void setLastMouseEventLocation(Point lastMouseEventLocation) {
        this.lastMouseEventLocation = lastMouseEventLocation;
    }

    private void setMousePressedLocation(Point mousePressedLocation) {
        this.mousePressedLocation = mousePressedLocation;
    }

    private ICanvasObject getLastObjectPressed() {
        return lastObjectPressed;
    }

    private void setLastObjectPressed(ICanvasObject lastObjectPressed) {
        if (log.isInfoEnabled()) {
            log.info("last-object:" + lastObjectPressed);
        }
        this.lastObjectPressed = lastObjectPressed;
    }

    private ICanvasObject getPreviousObjectPressed() {
        return previousObjectPressed;
    }

    private void setPreviousObjectPressed(ICanvasObject previousObjectPressed) {
        if (log.isInfoEnabled()) {
            log.info("previous-object:" + previousObjectPressed);
        }
        this.previousObjectPressed = previousObjectPressed;
    }

    /**
     * Changing the static mode also overwrites the dynamic mode, so any Shift or Ctrl inversion is
     * dropped until the next modifier key event.
     */
    private void setStaticMode(SelectionMode mode) {
        if (staticMode != mode) {
            staticMode = mode;
            setDynamicMode(mode);
        }
    }

    /**
     * The UI is refreshed only on an actual change, so repeated key-repeat events for a held Shift
     * cause no redundant updates.
     */
    private void setDynamicMode(SelectionMode mode) {
        if (dynamicMode != mode) {
            dynamicMode = mode;
            updateUI();
        }
    }

    /**
     * Keeps the two toggle commands and the canvas cursor in step with the effective mode. The
     * commands must already exist, so this depends on initializeActionCommand having run.
     */
    private void updateUI() {
        singleSelectionCommand.setSelected(dynamicMode.isSingle());
        pluralSelectionCommand.setSelected(dynamicMode.isPlural());
        getViewCanvas().setCursor(dynamicMode.getCursorId());
    }

    public CombinedDefaultController() {
        super(TYPE_ID);
    }

    /**
     * Maps the modifier state onto the dynamic mode. For example, with staticMode SINGLE, holding
     * Shift gives staticMode.invert(), and releasing it restores SINGLE.
     */
    private void setShiftOrCtrlPressed(boolean shiftOrCtrlPressed) {
        if (shiftOrCtrlPressed) {
            setDynamicMode(staticMode.invert());
        } else {
            setDynamicMode(staticMode);
        }
    }

    private CommandManager getCommandManager() {
        return getApplication().getViewManager().getCommandManager();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Focus is moved to the frame and the object under the pointer first, so the forwarding
        // below and the frame used for coordinate conversion match this event.
        transferFocus(e);
        ISheet sheet = getActiveSheet();
        IViewCanvas canvas = getViewCanvas();

        if (focusedObject != null) {
            focusedObject.getController().mousePressed(sheet, canvas, e);
        }
        if (!e.isConsumed()) {
            Point mousePoint = e.getPoint();
            ISpace space = getFocusedFrame().getSpace();
            Vector2D logicalPoint = space.toLogical(mousePoint);
            getActiveSheet().getEventTarget().dispatchMouseEvent("mouseDown", e, logicalPoint);
            if (EventUtils.isLeftButton(e)) {
                // Collects every object in the selection spot that passes createObjectFilter, in
                // the order the visitor returns them, so that repeated presses can cycle through
                // overlapping objects.
                CollectAllInSpotVisitor visitor = createAllVisitor(mousePoint, space);
                ModelHelpers.visit(getFocusedFrame(), visitor);
                List results = visitor.getResult();
                ICanvasObject prevObject = null;
                final int resultCount = results.size();
                ISelection selection = getActiveSheet().getSelection();
                if (resultCount == 1) {
                    setPreviousObjectPressed(null);
                    setLastObjectPressed((ICanvasObject) results.get(0));
                } else if (resultCount > 1) {
                    int currentIndex = 0;
                    for (; currentIndex < resultCount; currentIndex++) {
                        prevObject = (ICanvasObject) results.get(currentIndex);
                        if (selection.contains(prevObject)) {
                            break;
                        }
                    }
                    int newCurrentIndex = (currentIndex == resultCount) ? 0 : (currentIndex + 1) % resultCount;
                    ICanvasObject currentObject = (ICanvasObject) results.get(newCurrentIndex);
                    setPreviousObjectPressed(prevObject);
                    setLastObjectPressed(currentObject);
                    assert prevObject != currentObject;//direct reference check
                } else {
                    setPreviousObjectPressed(null);
                    setLastObjectPressed(null);
                }
                // Both points are set to the press point. The drag delta starts from here, and the
                // release compares against it to detect a click without movement.
                setLastMouseEventLocation(mousePoint);
                setMousePressedLocation(mousePoint);
                { //sync selectedAtPress
                    // Taken after the cycling step but before any change from drag or release, so
                    // the rubber band can restore exactly the selection as it was at press time.
                    selectedAtPress.clear();
                    selectedAtPress.addAll(selection.list());
                }
            } else {
                // A non-left press only checks for a popup, and it leaves the press location and
                // the pressed objects unchanged.
                checkPopupTrigger(e);
            }
        }
    }

    /**
     * Chooses the popup by what is under the pointer. An editable focused object becomes the sole
     * selection and gets the default-popup group, which its controller extends. With no focused
     * object inside an editable non-root frame, that frame is selected and gets the same group. On
     * the root frame the empty-popup group is shown only if it has members and the sheet is in
     * editor mode. The last branch also runs when a non-editable object is focused on the root
     * frame.
     */
    private void checkPopupTrigger(MouseEvent e) {
        if (!e.isConsumed() && EventUtils.isPopupTrigger(e)) {
            ISheet sheet = getActiveSheet();
            IViewCanvas canvas = getViewCanvas();
            CommandManager commandManager = getCommandManager();
            if (focusedObject != null && ModelHelpers.isEditable(focusedObject, sheet)) {
                sheet.getSelection().replaceWith(focusedObject);
                CommandGroup elementGroup = commandManager.getGroup("default-popup");
                if (elementGroup != null) {
                    JPopupMenu popup = elementGroup.createPopupMenu();
                    focusedObject.getController().setupPopupMenu(sheet, canvas, e, popup);
                    popup.show(canvas.getComponent(), e.getX(), e.getY());
                }
            } else if (focusedObject == null &&
                    getFocusedFrame() != sheet.getRootFrame() &&
                    ModelHelpers.isEditable(getFocusedFrame(), sheet)) {
                sheet.getSelection().replaceWith(focusedFrame);
                CommandGroup elementGroup = commandManager.getGroup("default-popup");
                if (elementGroup != null) {
                    JPopupMenu popup = elementGroup.createPopupMenu();
                    focusedFrame.getController().setupPopupMenu(sheet, canvas, e, popup);
                    popup.show(canvas.getComponent(), e.getX(), e.getY());
                }
            } else if (focusedFrame == sheet.getRootFrame()) {
                CommandGroup emptyGroup = commandManager.getGroup("empty-popup");
                if (emptyGroup != null && emptyGroup.getMemberCount() > 0 && ModelHelpers.isEditor(sheet)) {
                    JPopupMenu popup = emptyGroup.createPopupMenu();
                    popup.show(canvas.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Each popup is shown at the event's component coordinates on the canvas component.
        super.mouseReleased(e);
        Point mousePoint = e.getPoint();
        IViewCanvas canvas = getViewCanvas();
        ISheet sheet = getActiveSheet();
        Vector2D logicalPoint = getFocusedFrame().getSpace().toLogical(mousePoint);
        canvas.setCursor(dynamicMode.getCursorId());

        transferFocus(e);
        if (focusedObject != null) {
            focusedObject.getController().mouseReleased(getActiveSheet(), getViewCanvas(), e);
        }
        if (!e.isConsumed()) {
            sheet.getEventTarget().dispatchMouseEvent("mouseUp", e, logicalPoint);
        }
        getViewCanvas().clearSelectionRect();
        // Commits the moves made during this press-drag-release, so a whole drag becomes one undo
        // step.
        transaction.commit();
        // Popups are checked on release too, because the Swing popup trigger arrives on press on
        // some platforms and on release on others.
        checkPopupTrigger(e);
        // Applies only when the pointer did not move since the press. After a right press the
        // stored location is null, so no selection change happens.
        if (!e.isConsumed() && mousePoint.equals(mousePressedLocation)) {
            ISelection selection = sheet.getSelection();
            // Plural mode toggles the object. For example, if a press cycled to C with previous B,
            // C is added and B removed, so the selection steps to the next overlapping object.
            if (dynamicMode.isPlural()) {
                if (getLastObjectPressed() != null) {
                    if (!selection.contains(getLastObjectPressed())) {
                        selection.add(getLastObjectPressed());
                        if (getPreviousObjectPressed() != null) {
                            selection.remove(getPreviousObjectPressed());
                        }
                    } else {
                        selection.remove(getLastObjectPressed());
                    }
                }
            } else { //not plural
                // Single mode replaces the whole selection, and a click on empty space leaves it
                // empty.
                selection.clear();
                if (getLastObjectPressed() != null) {
                    selection.add(getLastObjectPressed());
                }
            }
        }
        setLastMouseEventLocation(mousePoint);
        // Cleared so that a later drag without a fresh left press cannot start a rubber band.
        setMousePressedLocation(null);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        final ISheet sheet = getActiveSheet();
        final IViewCanvas canvas = getViewCanvas();
        Point mousePoint = e.getPoint();
        transferFocus(e);
        canvas.setCursor(dynamicMode.getCursorId());
        if (focusedObject != null) {
            focusedObject.getController().mouseMoved(sheet, canvas, e);
            // The tooltip and rollover highlight appear only for objects the user can select or
            // edit. Any other object clears both, just as an empty spot does.
            if (ModelHelpers.isSelectable(focusedObject, sheet) || ModelHelpers.isEditable(focusedObject, sheet)) {
                canvas.showToolTip(mousePoint, focusedObject.getController().getTooltip());
                canvas.setRolloverObject(focusedObject);
            } else {
                canvas.hideToolTip();
                canvas.clearRollover();
            }
        } else {
            canvas.hideToolTip();
            canvas.clearRollover();
        }
        if (!e.isConsumed()) {
            Vector2D logicalPoint = getFocusedFrame().getSpace().toLogical(mousePoint);
            sheet.getEventTarget().dispatchMouseEvent("mouseMove", e, logicalPoint);
        }
        setLastMouseEventLocation(mousePoint);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        final ISheet sheet = getActiveSheet();
        // In plural mode a double click collapses the selection to the object picked at the last
        // press. This happens before focus transfer and before forwarding to the object.
        if (dynamicMode.isPlural() && e.getClickCount() >= 2) {
            ISelection selection = sheet.getSelection();
            selection.clear();
            if (getLastObjectPressed() != null) {
                selection.add(getLastObjectPressed());
            }
        }
        transferFocus(e);
        IViewCanvas canvas = getViewCanvas();
        if (focusedObject != null) {
            focusedObject.getController().mouseClicked(sheet, canvas, e);
        }
        if (!e.isConsumed()) {
            Point mousePoint = e.getPoint();
            Vector2D logicalPoint = getFocusedFrame().getSpace().toLogical(mousePoint);
            sheet.getEventTarget().dispatchMouseEvent("click", e, logicalPoint);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        final Point mousePoint = e.getPoint();
        final IViewCanvas canvas = getViewCanvas();
        final ISheet sheet = getActiveSheet();

        // Focus is not transferred while dragging, so the object focused at press time keeps
        // receiving the drag events.
        if (focusedObject != null) {
            focusedObject.getController().mouseDragged(sheet, canvas, e);
        }
        if (!e.isConsumed()) {
            ISelection selection = sheet.getSelection();
            Vector2D logicalPoint = getFocusedFrame().getSpace().toLogical(mousePoint);
            sheet.getEventTarget().dispatchMouseEvent("mouseDrag", e, logicalPoint);
            if (lastMouseEventLocation != null) {
                canvas.clearRollover();
                int dx = mousePoint.x - lastMouseEventLocation.x;
                int dy = mousePoint.y - lastMouseEventLocation.y;
                // Zero-length deltas are skipped, so repeated events at the same point do nothing.
                if (dx != 0 || dy != 0) {
                    // The view is scrolled by the negated delta. The point is then reset to the
                    // previous location, so that location is stored again below and the next delta
                    // is measured from the same anchor. For example, with last (100,100) and now
                    // (110,105), the scroll is (-10,-5) and the stored point stays (100,100).
                    if (EventUtils.isCanvasDragTrigger(e) && spacePressed) {
                        canvas.setCursor("SCROLL_CURSOR");
                        canvas.scroll(new Point(-dx, -dy));
                        mousePoint.setLocation(lastMouseEventLocation);
                    } else if (EventUtils.isLeftButton(e)) {
                        // Dragging an unselected object selects it first: it replaces the
                        // selection in single mode and is added in plural mode. Then the whole
                        // selection moves by this increment.
                        if (getLastObjectPressed() != null) {
                            if (!selection.contains(getLastObjectPressed())) {
                                if (dynamicMode.isSingle()) {
                                    selection.replaceWith(getLastObjectPressed());
                                } else {
                                    selection.add(getLastObjectPressed());
                                }
                            }
                            if (!selection.list().isEmpty()) {
                                moveObjects(selection.list(), dx, dy);
                            }
                        } else if (mousePressedLocation != null) { //dragging on plain canvas
                            canvas.setCursor(dynamicMode.getCursorId());
                            int x1 = Math.min(mousePressedLocation.x, mousePoint.x);
                            int y1 = Math.min(mousePressedLocation.y, mousePoint.y);
                            int dw = Math.abs(mousePressedLocation.x - mousePoint.x);
                            int dh = Math.abs(mousePressedLocation.y - mousePoint.y);
                            Rectangle rect = new Rectangle(x1, y1, dw, dh);
                            IBooleanObjectFilter visibleFilter = new OnlyVisibleObjectFilter(
                                    !sheet.getSettings().isShowHidden());
                            IBooleanObjectFilter inRectFilter = new InRectObjectFilter(sheet, canvas, rect);
                            List objects = ModelHelpers.findObjects(getFocusedFrame().getObjects(), new AndObjectFilter(visibleFilter, inRectFilter));
                            // The selection is rebuilt from scratch on every drag event, so
                            // shrinking the rectangle deselects objects it no longer covers.
                            selection.clear();
                            if (dynamicMode.isPlural()) {
                                selection.add(selectedAtPress);//sync
                            }
                            if (!objects.isEmpty()) {
                                selection.add(objects);
                            }
                            canvas.setSelectionRect(rect);
                        }
                    } else {
                        canvas.setCursor(dynamicMode.getCursorId());
                    }
                }
            }
        }
        // Stores the point, which is the unchanged anchor after a scroll.
        setLastMouseEventLocation(mousePoint);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);
        final ISheet sheet = getActiveSheet();
        if (focusedObject != null) {
            focusedObject.getController().keyPressed(sheet, getViewCanvas(), e);
        }
        ISelection selection = sheet.getSelection();
        if (!e.isConsumed()) {
            sheet.getEventTarget().dispatchKeyEvent("keyDown", e);
            // Each arrow key press nudges the selection by one screen pixel, converted to logical
            // units in moveObjects. Key repeat keeps adding move commands to the same transaction
            // until the key is released.
            if (!selection.list().isEmpty()) {
                int dx = 0;
                int dy = 0;
                switch (e.getKeyCode()) {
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
                }
                if ((dx != 0) || (dy != 0)) {
                    moveObjects(selection.list(), dx, dy);
                }
            }
        }
        // The Space, modifier and Escape handling below runs even when the event was consumed, so
        // the mode and flag state always follows the physical keys.
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            spacePressed = true;
        }
        if (e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_CONTROL) {
            setShiftOrCtrlPressed(true);
        }
        // Escape takes effect in stages: it first clears a non-empty selection, then stops any
        // running timer tasks, and only after that clears the trace on the sheet and canvas.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (!selection.list().isEmpty()) {
                selection.clear();
            } else {
                final TaskScheduler timer = getActionDispatcher().getTimer();
                if (timer.hasRunningTasks()) {
                    timer.stopAllTasks();
                } else {
                    sheet.getTracer().clear();
                    getViewCanvas().clearTrace();
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        ISheet sheet = getActiveSheet();
        IViewCanvas canvas = getViewCanvas();
        if (focusedObject != null) {
            focusedObject.getController().keyReleased(sheet, canvas, e);
        }
        ISelection selection = sheet.getSelection();
        if (!e.isConsumed()) {
            sheet.getEventTarget().dispatchKeyEvent("keyUp", e);
            if (!selection.list().isEmpty()) {
                // Releasing any arrow key commits the nudges made while it was held, as one undo
                // step.
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                        transaction.commit();
                }
            }
        }
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            spacePressed = false;
        }
        // Restores the static mode. When both Shift and Ctrl were held, releasing either one
        // already ends the inversion.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_CONTROL) {
            setShiftOrCtrlPressed(false);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        final ISheet sheet = getActiveSheet();
        if (focusedObject != null) {
            focusedObject.getController().keyTyped(sheet, getViewCanvas(), e);
        }
        if (!e.isConsumed()) {
            sheet.getEventTarget().dispatchKeyEvent("keyType", e);
            // The superclass handles the key only when neither the focused object nor the sheet's
            // event target consumed it.
            super.keyTyped(e);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (focusedObject != null) {
            focusedObject.getController().mouseWheelMoved(getActiveSheet(), getViewCanvas(), e);
        }
        if (!e.isConsumed()) {
            super.mouseWheelMoved(e);
        }
    }

    /**
     * Rolls back the uncommitted moves and clears the selection. The drag anchor is also
     * forgotten, so no delta is computed until a new mouse event sets it.
     */
    @Override
    public void operationCancelled() {
        lastMouseEventLocation = null;
        transaction.rollback();
        getActiveSheet().getSelection().clear();
    }

    @Override
    public void focusLost() {
        // Commits any pending moves before the press state is discarded.
        transaction.commit();
        singleSelectionCommand.setSelected(false);
        pluralSelectionCommand.setSelected(false);
        // Resets dynamicMode to staticMode. If the two are already equal, updateUI does not run,
        // so both toggle commands stay unselected.
        setShiftOrCtrlPressed(false);

        selectedAtPress.clear();
        setLastMouseEventLocation(null);
        setMousePressedLocation(null);
        setLastObjectPressed(null);
        setPreviousObjectPressed(null);
        spacePressed = false;
        if (focusedObject != null) {
            // Passes null as the object receiving focus, because focus is leaving the controller
            // as a whole.
            focusedObject.getController().focusLost(getActiveSheet(), getViewCanvas(), null);
            focusedObject = null;
        }
        getViewCanvas().hideToolTip();
        getViewCanvas().clearSelectionRect();
    }

    /**
     * Returns the topmost filtered object in the selection spot of the focused frame. The frame
     * must already be updated for the current point, which transferFocus ensures.
     */
    private ICanvasObject findClosestObject(Point point) {
        CollectTopInSpotVisitor visitor = createTopVisitor(point, getFocusedFrame().getSpace());
        ModelHelpers.visit(getFocusedFrame(), visitor);
        return visitor.getResult();
    }

    /**
     * Makes the canvas frame under the point the focused frame as a side effect. The canvas result
     * is cast to IFrameObject.
     */
    private IFrame findTopFrame(Point point) {
        IFrameObject frame = (IFrameObject) getViewCanvas().getFrame(point);
        setFocusedFrame(frame);
        return frame;
    }

    /**
     * The frame is updated before the object search, because that search runs in the frame's
     * space. The old object gets focusLost before the new one gets focusGot, and the new object
     * also receives the current transaction.
     */
    private void transferFocus(MouseEvent e) {
        Point mousePoint = e.getPoint();
        findTopFrame(mousePoint);
        ICanvasObject newFocused = findClosestObject(mousePoint);
        if (focusedObject != newFocused) {
            if (focusedObject != null) {
                focusedObject.getController().focusLost(getActiveSheet(), getViewCanvas(), newFocused);
            }
            if (newFocused != null) {
                newFocused.getController().focusGot(getActiveSheet(), getViewCanvas(), focusedObject, transaction);
            }
            focusedObject = newFocused;
        }
    }

    private void moveObjects(List objects, int dx, int dy) {
        // Works on a copy, so dropping invalid objects does not change the caller's list, which
        // may be the live selection list.
        List selection = new ArrayList(objects);
        final Map movable = new HashMap(objects.size());
        // The screen delta is converted with the canvas's space, not the focused frame's.
        Vector2D vector = getViewCanvas().getSpace().vectorToLogical(dx, dy);
        {
            Iterator it = selection.iterator();
            while (it.hasNext()) {
                ICanvasObject obj = (ICanvasObject) it.next();
                if (!obj.isValid()) {
                    it.remove();
                }
            }
        }
        // Fills movable with a vector for each object that is actually moved.
        ModelHelpers.findMovableParents(selection, movable, getActiveSheet(), vector);
        if (!movable.isEmpty()) {
            Set keys = movable.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                ICanvasObject object = (ICanvasObject) iterator.next();
                Vector2D vec = (Vector2D) movable.get(object);

                // Entries whose vector has abs2 of zero produce no command and are removed from
                // the map through the key-set iterator. The count below therefore covers only
                // objects that really moved. For example, with three entries and one zero vector,
                // two commands are added and the group message uses 2.
                if (vec.abs2() > 0) {
                    MoveObjectCommand command = new MoveObjectCommand(object, vec);
                    transaction.doCommand(command);
                } else {
                    iterator.remove();
                }
            }

            // One moved object is named in the undo description; otherwise the group message is
            // given the count, which is 0 if every entry was dropped.
            if (movable.size() == 1) {
                transaction.setDescription(SketchpadResources.formatMessage("undo.move.description.single", keys.iterator().next()));
            } else {
                transaction.setDescription(SketchpadResources.formatMessage("undo.move.description.group", movable.size()));
            }
        }
    }

    @Override
    protected void initializeActionCommand() {
        singleSelectionCommand = SelectableActionCommand.createCommand(
                getActionDispatcher(), SINGLE_ID, CombinedDefaultController.TYPE_ID, SelectionMode.SINGLE);
        pluralSelectionCommand = SelectableActionCommand.createCommand(
                getActionDispatcher(), PLURAL_ID, CombinedDefaultController.TYPE_ID, SelectionMode.PLURAL);
        selectAllCommand = SimpleActionCommand.createCommand(
                getActionDispatcher(), SELECT_ALL_ID, CombinedDefaultController.TYPE_ID, SELECT_ALL_ID);
    }

    @Override
    protected void selectCommand(ActionCommand command) {
        // empty implementation
    }

    protected void unselectCommand(ActionCommand command) {
        // empty implementation
    }

    @Override
    public void execute(ActionControllerEvent e) {
        Object hint = e.getDefaultHint();
        final ISheet sheet = getActiveSheet();
        if (SELECT_ALL_ID.equals(hint)) {
            final boolean showHidden = sheet.getSettings().isShowHidden();
            final ArrayList selectedObjects = new ArrayList(sheet.getObjects().size());
            ModelHelpers.visit(sheet.getObjects(), new IObjectVisitor() {
                public void visit(ICanvasObject obj) {
                    if (obj.getVisibility().isActuallyVisible(showHidden)) {
                        selectedObjects.add(obj);
                    }
                }
            });
            sheet.getSelection().add(selectedObjects);
        } else {
            super.execute(e);
            if (hint == null) {
                setStaticMode(SelectionMode.SINGLE);
            } else if (hint instanceof SelectionMode) {
                setStaticMode((SelectionMode) hint);
            } else {
                throw new IllegalArgumentException("Unknown hint:" + hint);
            }
            // Called explicitly because setStaticMode does nothing when the mode is unchanged, yet
            // the toggles and cursor still need setting on activation.
            updateUI();
            // Uncommitted moves from an earlier activation are rolled back before a fresh
            // transaction replaces it.
            if (transaction != null) {
                transaction.rollback();
            }
            transaction = sheet.getUndoManager().startTransaction();
            getApplication().getViewManager().showStatus(SketchpadResources.getString("controllers.default"));
            setFocusedFrame(sheet.getRootFrame());
        }
    }

    /**
     * Accepts objects that pass the visibility check for the sheet's show-hidden setting and that
     * are either component objects or selectable under the application's mode settings.
     */
    private IBooleanObjectFilter createObjectFilter() {
        return new AndObjectFilter(
                        new OnlyVisibleObjectFilter(!getActiveSheet().getSettings().isShowHidden()),
                        new OrObjectFilter(
                                new TypeObjectFilter(IComponentObject.class),
                                new SelectableObjectFilter(TrueObjectFilter.INSTANCE, getApplication().getModeSettings())
                        )
                );
    }

    private CollectAllInSpotVisitor createAllVisitor(Point mousePoint, ISpace space) {
        // The spot size comes from the application's selection spot default, so the all-visitor
        // and the top-visitor test the same area.
        return new CollectAllInSpotVisitor(getActiveSheet(), getViewCanvas(), space, createObjectFilter(),
                mousePoint, getApplication().getConstructionDefaults().getSelectionSpot());
    }

    private CollectTopInSpotVisitor createTopVisitor(Point mousePoint, ISpace space) {
        return new CollectTopInSpotVisitor(getActiveSheet(), getViewCanvas(), space, createObjectFilter(),
                mousePoint, getApplication().getConstructionDefaults().getSelectionSpot());
    }

    public IFrameObject getFocusedFrame() {
        return focusedFrame;
    }

    /**
     * The new frame must not be null, since it is dereferenced. The old frame loses its highlight
     * and gets focusLost before the new one gets focusGot with the transaction and is highlighted.
     */
    public void setFocusedFrame(IFrameObject frame) {
        if (frame != focusedFrame) {
            final IViewCanvas canvas = getViewCanvas();
            final ISheet sheet = getActiveSheet();
            if (focusedFrame != null) {
                canvas.removeHighlightedObject(focusedFrame);
                focusedFrame.getController().focusLost(sheet, canvas, frame);
            }
            focusedFrame = frame;
            focusedFrame.getController().focusGot(sheet, canvas, frame, transaction);
            canvas.addHighlightedObject(focusedFrame);
            canvas.showHighlighted(true);
        }
    }
}
