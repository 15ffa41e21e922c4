/*
 * Lets an editor pick a canvas object with the mouse while normal tool actions are suspended.
 * activate pushes this listener onto the action dispatcher, disables the dispatcher and switches
 * to a pick cursor; deactivate and finish undo those steps and turn the dispatcher back on. While
 * active, mouse movement highlights the top object under the pointer that passes both the
 * visibility setting and the current filter. A press with the drag button reports that object, or
 * a miss, to the EditorListener, and key events go straight to the editor. The active flag stops a
 * repeated activate from pushing the listener or saving the cursor a second time.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import filter.AndFilter;
import filter.Filter;
import filter.TrueFilter;
import filter.VisibilityFilter;
import pick.HitVisitor;
import pick.TopHitFinder;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.UserActionListener;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewCanvas;

public class ObjectPickController implements UserActionListener {
    protected final EditorListener callback;
    protected final IApplicationGlobal application;
    /**
     * Cursor the canvas had before activation; deactivate restores it unless the canvas already
     * shows it.
     */
    protected Cursor savedCursor;
    protected boolean active = false;

    protected final Cursor pickCursor = ResourceHelper.getCursor("cursors.get-object");
    protected final Cursor okCursor = ResourceHelper.getCursor("cursors.get-object-ok"); 
	protected final Cursor noCursor = ResourceHelper.getCursor("cursors.get-object-no"); 

    /**
     * Extra condition a hit must pass besides visibility; it starts as TrueFilter and can never be
     * set to null.
     */
    protected Filter filter = TrueFilter.INSTANCE;

    public ObjectPickController(IApplicationGlobal application, EditorListener callback) {
        this.application = application;
        this.callback = callback;
    }

    public ObjectPickController(IApplicationGlobal application,
                                Filter filter, EditorListener callback) {
        this(application, callback);
        setFilter(filter);
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        if (filter == null) {
            throw new NullPointerException("filter can't be null");
        }
        this.filter = filter;
    }

    public void activate(boolean enableKeyboard) {
        // Only the first call while inactive pushes the listener and saves the cursor; a second
        // call would otherwise save the pick cursor itself as the one to restore.
        if (!active) {
            getActionDispatcher().pushUserActionListener(this);
            savedCursor = getViewCanvas().getCursor();
            getActionDispatcher().setEnabled(false);
            getViewCanvas().setCursor(pickCursor);
            if (enableKeyboard) {
                getViewCanvas().getComponent().requestFocus();
            }
            callback.focusCaptured();
        }
        active = true;
    }

    public void deactivate() {
        if (active) {
            active = false;
            ViewCanvas viewCanvas = getViewCanvas();
            if (savedCursor != null && savedCursor != viewCanvas.getCursor()) {
                viewCanvas.setCursor(savedCursor);
            }
            IActionDispatcher dispatcher = getActionDispatcher();
            // The listener is popped only while it is still on top, so a listener pushed later by
            // other code is not removed by mistake.
            if (dispatcher.peekUserActionListener() == this) {
                dispatcher.popUserActionListener();
            }
            callback.focusReleased();
        }
        // The dispatcher is re-enabled even when the controller was not active, so deactivate on
        // an idle controller still turns it back on.
        getActionDispatcher().setEnabled(true);
        active = false;
    }

    public void onGatherDone() {

    }

    public void finish() {
        // onGatherDone is an empty hook for subclasses and runs before the listener and cursor are
        // released.
        onGatherDone();
        deactivate();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The picking state is kept until finish() or deactivate().
     */
    public void reset2() {
    }

    public void onFocusGained(FocusEvent e) {

    }

    public void onFocusLost(FocusEvent e) {

    }

    public void mouseMoved(MouseEvent e) {
        final ViewCanvas viewCanvas = getViewCanvas();
        final ISheet sheet = getActiveSheet();
        final Point screenPoint = e.getPoint();
        boolean showHidden = sheet.getSettings().isShowHidden();
        // A hit must satisfy both the sheet's hidden-object setting and the caller's filter; the
        // selection spot from construction defaults goes to TopHitFinder along with the pointer
        // position.
        TopHitFinder pf = new TopHitFinder(sheet, viewCanvas,
                new AndFilter(
                        new VisibilityFilter(!showHidden),
                        filter),
                screenPoint, getApplication()
                .getConstructionDefaults().getSelectionSpot());
        visitObjectsAt(screenPoint, pf);
        ICanvasObject hit = pf.getResult();
        // The highlight is cleared on every move so only the current hit stays highlighted, and
        // the cursor shows whether a press would pick something.
        viewCanvas.clearHighlight();
        
        if (hit != null) {
            viewCanvas.highlight(hit);
            viewCanvas.setCursor(okCursor);
		}
		else 
			viewCanvas.setCursor(pickCursor);
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {
        // A hit is passed to the callback and the event consumed; a miss is reported as well, and
        // in both cases the controller stays active until finish or deactivate.
        if (MouseEventUtils.isDragButton(e)) {
            final Point screenPoint = e.getPoint();
            final ISheet sheet = getActiveSheet();
            final ViewCanvas viewCanvas = getViewCanvas();
            boolean showHidden = sheet.getSettings().isShowHidden();
            TopHitFinder pf = new TopHitFinder(sheet, viewCanvas,
                    new AndFilter(
                            new VisibilityFilter(!showHidden),
                            filter),
                    screenPoint, getApplication()
                    .getConstructionDefaults().getSelectionSpot());
            visitObjectsAt(screenPoint, pf);
            ICanvasObject hit = pf.getResult();
			if (hit != null) {
				callback.objectGathered(hit);
				e.consume();
			}
			else callback.objectMissed();
        }
    }
 
    public void mouseReleased(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    public void mouseDragged(MouseEvent e) {

    }

    /**
     * Key events are forwarded unchanged so typing keeps reaching the editor while picking.
     */
    public void keyTyped(KeyEvent e) {
        callback.dispatchEvent(e);
    }

    public void keyPressed(KeyEvent e) {
        callback.dispatchEvent(e);
    }

    public void keyReleased(KeyEvent e) {
        callback.dispatchEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {

    }

    public IApplicationGlobal getApplication() {
        return application;
    }

    public IActionDispatcher getActionDispatcher() {
        return application.getActionDispatcher();
    }

    public ISheet getActiveSheet() {
        return application.getWorkbook().getActiveSheet();
    }

    public ViewCanvas getViewCanvas() {
        return application.getViewManager().getViewCanvas();
    }

    /**
     * Candidates come from SelectionController.findVisibleObjects for the point; the visitor keeps
     * its own result.
     */
    private void visitObjectsAt(Point screenPoint, HitVisitor visitor) {
        Iterable l = SelectionController.findVisibleObjects(getActiveSheet(), screenPoint);
        ModelHelpers.visit(l, visitor);
    }
}
