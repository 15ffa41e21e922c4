/*
 * Turns a selected canvas object's mouse, key and selection callbacks into chains of overridable
 * hooks, then forwards each event to the object's event target under a script event name, with the
 * pointer converted to logical coordinates. Screen-space hit tests fall back to logical-space ones
 * through the owner's ISpace, and the logical distance is rescaled to screen units. Selection
 * hands in a Transaction2 that stays inactive until an edit such as the properties dialog begins
 * it. Closing that dialog ends it with an undo description, and deselecting while it is still
 * active rolls it back. Subclasses override the leaf hooks, plus the logical hitTest and
 * hitsRectangle, which throw here unless a hook answers first.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

import org.valtenix.command.CommandGroup;

import app.colors.HtmlText;
import app.undo.Transaction2;
import event.EventTarget;
import events.EventDispatcher;
import rus.sketchpad.control.PropertiesDialogs;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.PointStyle;

/**
 * Base for per-object controllers; every hook has an empty or pass-on default, so a subclass
 * overrides only the steps it needs.
 */
public abstract class AbstractCanvasController implements SheetController {
    protected final ICanvasObjectFactory factory;
    /**
     * The controlled object; its owner supplies the coordinate space and its event target receives
     * every forwarded mouse and key event.
     */
    protected final ICanvasObject object;
    /**
     * Handed in by onSelect and cleared after a rollback on deselect; end, commit and rollback
     * touch it only while the flag below is set.
     */
    private Transaction2 transaction;
    private boolean transactionActive = false;

    public AbstractCanvasController(ICanvasObjectFactory factory, ICanvasObject object) {
        // These checks run only when assertions are enabled.
        assert factory != null : "Factory can't be null";
        assert object != null : "Object can't be null";
        this.factory = factory;
        this.object = object;
    }

    public void reset() {
    }

    public void detach() {
    }

    public ICanvasObjectFactory getFactory() {
        return factory;
    }

    protected ProximityDistance hitTest(ISheet activeSheet, ViewCanvas canvas, Vector2D cursorPosition) {
        // A non-null getProximityTo result wins; otherwise the subclass must override this method,
        // because the default ends in an exception.
        ProximityDistance hook = proximityAt(activeSheet, canvas, cursorPosition);
        if (hook != null) return hook;
        throw new UnsupportedOperationException("Should be overwritten");
    }

    public ProximityDistance hitTest(ISheet activeSheet, ViewCanvas canvas, Point cursorPositionScreen) {
        // A non-null screen-point hook result is returned as is, with no rescaling.
        ProximityDistance hook = proximityAt(activeSheet, canvas, cursorPositionScreen);
        if (hook != null) return hook;
        ISpace space = getSpace();
        ProximityDistance logical = hitTest(activeSheet, canvas, space.toLogical(cursorPositionScreen));
        double distance = logical.getDistance();
        // The logical distance is scaled on both axes and the larger is kept: a distance the space
        // turns into 6 wide and 4 high is reported as 6. The proximity class carries over
        // unchanged.
        final ScreenSize screen = space.scaleToScreen(distance, distance);
        return new ProximityDistance(Math.max(screen.height, screen.width), logical.getProximityClass());
    }

    public boolean hitTestRect(ISheet activeSheet, ViewCanvas canvas, Rectangle rectScreen) {
        // Runs the chain intersectsBorder, intersectsScreenArea, hitsScreenRectangle; the last
        // converts the rectangle to logical coordinates and re-enters the logical overload below.
        return intersectsBorder(activeSheet, canvas, rectScreen);
    }

    protected boolean hitTestRect(ISheet activeSheet, ViewCanvas canvas, Rectangle2D rectLogical) {
        // Logical chain: intersectsArea, intersectsModelRect, hitsRectangle. The last throws, so a
        // controller that supports rectangle selection must override one link.
        return intersectsArea(activeSheet, canvas, rectLogical);
    }

    // The hit tests under the other names the controllers override. A proximity hook returns
    // null to hand on to the next test; each rectangle hook ends in the next one.

    public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, Point screenPoint) {
        return proximityAtScreenPoint(sheet, canvas, screenPoint);
    }

    public ProximityDistance proximityAtScreenPoint(ISheet sheet, ViewCanvas canvas, Point screenPoint) {
        // Null means no answer, so hitTest falls through to the logical test.
        return null;
    }

    public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, Vector2D point) {
        return getProximityTo(sheet, canvas, point);
    }

    protected ProximityDistance getProximityTo(ISheet sheet, ViewCanvas canvas, Vector2D point) {
        return null;
    }

    public boolean intersectsBorder(ISheet sheet, ViewCanvas canvas, Rectangle screenRect) {
        return intersectsScreenArea(sheet, canvas, screenRect);
    }

    public boolean intersectsScreenArea(ISheet sheet, ViewCanvas canvas, Rectangle screenRect) {
        return hitsScreenRectangle(sheet, canvas, screenRect);
    }

    public boolean hitsScreenRectangle(ISheet sheet, ViewCanvas canvas, Rectangle screenRect) {
        return hitTestRect(sheet, canvas, getSpace().toLogical(screenRect));
    }

    public boolean intersectsArea(ISheet sheet, ViewCanvas canvas, Rectangle2D rect) {
        return intersectsModelRect(sheet, canvas, rect);
    }

    protected boolean intersectsModelRect(ISheet sheet, ViewCanvas canvas, Rectangle2D rect) {
        return hitsRectangle(sheet, canvas, rect);
    }

    public boolean hitsRectangle(ISheet sheet, ViewCanvas canvas, Rectangle2D rect) {
        throw new UnsupportedOperationException("Should be overwritten");
    }

    public void handleClick(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        // The hook chain handleMousePress, onMousePressed, updateHoverCursor runs before the click
        // reaches scripts.
        handleMousePress(activeSheet, canvas, ev, doit);
        checkObject();
        object.getEventTarget().dispatchMouseEvent("click", ev, getSpace().toLogical(ev.getPoint()));
    }

    public void handleMousePressed(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        handleMouseDown(activeSheet, canvas, ev, doit);
        checkObject();
        // Scripts get mouseDown before the double-click check, so the dialog opens last.
        object.getEventTarget().dispatchMouseEvent("mouseDown", ev, getSpace().toLogical(ev.getPoint()));
        handleDoubleClick(activeSheet, canvas, ev);
    }

    protected void handleDoubleClick(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev) {
        checkObject();

        // A press consumed by a hook suppresses the dialog; any click count above one qualifies,
        // so a triple click opens it too.
        if (!ev.isConsumed() && ev.getClickCount() > 1) {
            // beginTransaction marks the selection's transaction active, so a deselect before the
            // dialog closes rolls its edits back.
            showPropertiesDialog(activeSheet, canvas, beginTransaction());
            ev.consume();
        }
    }

    public void handleMouseReleased(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        checkObject();
        object.getEventTarget().dispatchMouseEvent("mouseUp", ev, getSpace().toLogical(ev.getPoint()));
    }

    /**
     * The release hook runs after the whole release chain, so a controller that hands the release
     * on to its embedded component (ComponentResizeController) does so before a hook that
     * consumes the event (ButtonComponentController) runs.
     */
    public void mouseReleased(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        handleMouseReleased(sheet, canvas, ev, doit);
        handleMouseUp(sheet, canvas, ev, doit);
    }

    public void handleMouseDragged(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        handleMouseDrag(activeSheet, canvas, ev, doit);
        checkObject();
        object.getEventTarget().dispatchMouseEvent("mouseDrag", ev, getSpace().toLogical(ev.getPoint()));
    }

    public void handleMouseMoved(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        handleMouseHover(activeSheet, canvas, ev, doit);
        checkObject();
        object.getEventTarget().dispatchMouseEvent("mouseMove", ev, getSpace().toLogical(ev.getPoint()));
    }

    public void handleMouseWheel(ISheet activeSheet, BoundsContext bc, MouseWheelEvent ev, boolean doit) {
        // Wheel events go through no hook chain and are not dispatched to scripts.
        checkObject();
    }

    public void handleKeyTyped(ISheet activeSheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        checkObject();
        // Typed keys skip the hook chains and go straight to scripts.
        object.getEventTarget().dispatchKeyEvent("keyType", ev);
    }

    public void handleKeyDown(ISheet activeSheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        // The chain handleKeyPressed, handleKeyPress, onKeyPressed, moveByArrowKeys runs before
        // keyDown is dispatched.
        handleKeyPressed(activeSheet, bc, ev, doit);
        checkObject();
        object.getEventTarget().dispatchKeyEvent("keyDown", ev);
    }

    public void handleKeyUp(ISheet activeSheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        // The chain handleKeyRelease, commitArrowKeyEdit runs before keyUp is dispatched.
        handleKeyRelease(activeSheet, bc, ev, doit);
        checkObject();
        object.getEventTarget().dispatchKeyEvent("keyUp", ev);
    }

    public void onSelect(ISheet activeSheet, ViewCanvas canvas, ICanvasObject prev, Transaction2 tx) {
        assert tx != null : "Tx can't be null";
        // Stored before onObjectUpdated, so that hook can already begin it; setTransaction leaves
        // it inactive.
        setTransaction(tx);
        onObjectUpdated(activeSheet, canvas, prev, tx);

        EventDispatcher dispatcher = object.getEventTarget();
        if (null != prev) {
            // The focus event names the previously selected object's target as the related target,
            // or null when nothing was selected; the cast picks the EventTarget overload.
            dispatcher.dispatchRelatedEvent("focus", prev.getEventTarget());
        } else {
            dispatcher.dispatchRelatedEvent("focus", (EventTarget) null);
        }
    }

    public void onDeselect(ISheet activeSheet, ViewCanvas canvas, ICanvasObject next) {
        // The deselect hooks onFocusLost and onObjectSet run before blur is dispatched and before
        // any rollback.
        onFocusLost(activeSheet, canvas, next);
        EventDispatcher dispatcher = object.getEventTarget();
        if (null != next) {
            dispatcher.dispatchRelatedEvent("blur", next.getEventTarget());
        } else {
            dispatcher.dispatchRelatedEvent("blur", (EventTarget) null);
        }

        // If we have been changed, then roll back
        if (null != transaction && transactionActive) {
            transaction.rollback();
            setTransaction(null);
        }
    }

    public ISpace getSpace() {
        // Looked up through the object's owner on each call rather than kept in a field.
        return object.getOwner().getSpace();
    }

    public void addCommands(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, CommandGroup grp) {
        // Subclass commands come first; objects with a curve style then also get the application's
        // pen-styles group.
        addContextCommands(activeSheet, canvas, ev, grp);
        CanvasStyle style = object.getStyle();
        if (style instanceof CurveStyle) {
            grp.add(activeSheet.getWorkbook().getApplication().getViewManager()
                    .getCommandManager().getCommandGroup("pen-styles-group"));
        } else if (style instanceof PointStyle) {
        }
    }

    // The event hooks under the other names the controllers override; the entry points above
    // call the first of each chain, and each hook hands on to the next one.

    public void handleMousePress(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        onMousePressed(sheet, canvas, ev, doit);
    }

    public void onMousePressed(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        updateHoverCursor(sheet, canvas, ev, doit);
    }

    public void updateHoverCursor(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
    }

    public void handleMouseDown(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        onMouseDown(sheet, canvas, ev, doit);
    }

    public void onMouseDown(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
    }

    public void handleMouseUp(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        // mouseReleased calls this after handleMouseReleased; handleMouseReleased itself never
        // reaches it.
        onMouseReleased(sheet, canvas, ev, doit);
    }

    public void onMouseReleased(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
    }

    public void handleMouseDrag(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        onMouseDragged(sheet, canvas, ev, doit);
    }

    public void onMouseDragged(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
    }

    public void handleMouseHover(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        onMouseMoved(sheet, canvas, ev, doit);
    }

    public void onMouseMoved(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        // The move chain ends here: handleMouseHover, onMouseMoved, updateCursorOnMove.
        updateCursorOnMove(sheet, canvas, ev, doit);
    }

    public void updateCursorOnMove(ISheet sheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
    }

    public void handleKeyPressed(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        handleKeyPress(sheet, bc, ev, doit);
    }

    public void handleKeyPress(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        onKeyPressed(sheet, bc, ev, doit);
    }

    public void onKeyPressed(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        moveByArrowKeys(sheet, bc, ev, doit);
    }

    public void moveByArrowKeys(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
    }

    public void handleKeyRelease(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        commitArrowKeyEdit(sheet, bc, ev, doit);
    }

    public void commitArrowKeyEdit(ISheet sheet, BoundsContext bc, KeyEvent ev, boolean doit) {
    }

    public void onObjectUpdated(ISheet sheet, ViewCanvas canvas, ICanvasObject previous, Transaction2 tx) {
    }

    public void onFocusLost(ISheet sheet, ViewCanvas canvas, ICanvasObject next) {
        onObjectSet(sheet, canvas, next);
    }

    public void onObjectSet(ISheet sheet, ViewCanvas canvas, ICanvasObject next) {
    }

    public void addContextCommands(ISheet sheet, ViewCanvas canvas, MouseEvent ev, CommandGroup grp) {
    }

    public ICanvasObject getObjectForEditing() {
        // The properties dialog edits whatever this returns, so a subclass can point it at another
        // object.
        return object;
    }

    protected void showPropertiesDialog(ISheet activeSheet, ViewCanvas canvas, Transaction2 tx) {
        ICanvasObject target = getObjectForEditing();
        // The callback list holds just the edited object, so its own description would be the
        // single-object one.
        PropertiesDialogs.show(activeSheet, canvas, tx, target, new SetPropertiesDialogCallback(Collections.singletonList(target), tx) {
            @Override
            public void closed(AbstractCallbackDialog dialog) {
                // Replaces the callback's own ending so that endTransaction runs, which also
                // clears the active flag and keeps onDeselect from rolling back the finished edit.
                // The message names this controller's object, not the edited target.
                endTransaction(ResourceHelper.formatMessage("undo.set-properties.description.single", object));
            }
        });
    }

    /**
     * Starts editing the object: its properties dialog, within the given transaction.
     */
    protected void beginEditing(ISheet activeSheet, ViewCanvas canvas, Transaction2 tx) {
        showPropertiesDialog(activeSheet, canvas, tx);
    }

    public String getTooltip() {
        String rawTooltip = null;
        // With the default tooltip on, the object's strict plain text and the custom tooltip are
        // joined by one space.
        if (object.isShowDefaultTooltip()) {
            rawTooltip = String.format("%s %s", object.toString(FormatType.STRICT_PLAIN).getSource(),
                    object.getTooltip());
        } else {
            rawTooltip = object.getTooltip();
        }
        /// Convert it to HTML if needed and if not converted already
        if (HtmlText.containsTag(rawTooltip) && !HtmlText.isHtmlDocument(rawTooltip)) {
            rawTooltip = HtmlText.wrapAsHtml(rawTooltip);
        }
        return rawTooltip;
    }

    public boolean isRolloverAllowed(ISheet activeSheet, ViewCanvas canvas, Point rollover) {
        return true;
    }

    public boolean isClickAllowed(ISheet activeSheet, ViewCanvas canvas, Point click) {
        return true;
    }

    protected final void checkObject() {
    }

    protected void setTransaction(Transaction2 value) {
        // Any newly handed transaction, null included, starts inactive.
        this.transactionActive = false;
        this.transaction = value;
    }

    protected final Transaction2 beginTransaction() {
        // Needs onSelect to have stored a transaction first; repeated calls return the same one.
        assert transaction != null;
        this.transactionActive = true;
        return transaction;
    }

    protected final void endTransaction(String message) {
        // End, commit and rollback each do nothing when no edit is active, so a second call is
        // harmless.
        if (transactionActive) {
            transaction.end(message);
            this.transactionActive = false;
        }
    }

    protected final void commitTransaction() {
        if (transactionActive) {
            transaction.commit();
            this.transactionActive = false;
        }
    }

    protected final void rollbackTransaction() {
        if (transactionActive) {
            transaction.rollback();
            this.transactionActive = false;
        }
    }

    protected boolean isTransactionActive() {
        return transactionActive;
    }
}
