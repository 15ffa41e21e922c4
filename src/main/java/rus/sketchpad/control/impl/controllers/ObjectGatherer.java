/*
 * Lets the user pick a drawn object by clicking it while an editor waits. captureFocus pushes this
 * listener onto the action dispatcher, saves the cursor, shows the gather cursor, disables other
 * actions and moves focus to the canvas; releaseFocus restores the cursor, pops the listener if it
 * is on top and re-enables actions. Mouse moves and clicks both run a CollectTopInSpotVisitor over
 * the frame under the pointer, using the current filter and the selection spot from construction
 * defaults. Moves only highlight the found object as rollover, while clicks hand it to the
 * callback. Key events go straight to the callback, so typing still reaches the editor.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.IUserActionListener;
import rus.sketchpad.control.impl.AbstractUserActionController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.TrueObjectFilter;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.IViewCanvas;

/**
 * Handler for all that operations requiring use of click on the object drawn on
 * the screen
 * 
 */
public class ObjectGatherer implements IUserActionListener
{
    private static final Log LOG = LogFactory.getLog(ObjectGatherer.class);

    private final EditorListener callback;
    private final IApplicationGlobal application;
    /**
     * Cursor in use on the canvas when capture began; release restores it only if it is non-null
     * and differs from the current one.
     */
    private Cursor previousCursor;
    /**
     * True between captureFocus and releaseFocus; a second captureFocus is then a no-op, and a
     * releaseFocus without capture skips the restore steps.
     */
    private boolean capturing = false;
    private final Cursor gatherCursor = SketchpadResources.getCursorByName("cursors.get-object");
    /**
     * Decides which objects the visitor may return; it starts as TrueObjectFilter.INSTANCE, and
     * setFilter rejects null, so the visitor always gets a filter.
     */
    private IBooleanObjectFilter filter = TrueObjectFilter.INSTANCE;

    public ObjectGatherer(IApplicationGlobal application,
            EditorListener callback)
    {
        this.application = application;
        this.callback = callback;
    }

    public IBooleanObjectFilter getFilter()
    {
        return filter;
    }

    public void setFilter(IBooleanObjectFilter filter)
    {
        if (filter == null) throw new NullPointerException("filter can't be null");
        this.filter = filter;
    }

    public void captureFocus()
    {
        if (!capturing)
        {
            getActionDispatcher().pushUserActionListener(this);
            // The cursor must be read before setCursor below replaces it, otherwise release would
            // restore the gather cursor.
            previousCursor = getViewCanvas().getCursor();
            AbstractUserActionController.enableActions(getApplication(), false);
            getViewCanvas().setCursor(gatherCursor);
            // Keyboard focus goes to the canvas so key events reach this listener and are
            // forwarded to the callback.
            getViewCanvas().getComponent().requestFocus();
            callback.focusCaptured();
        }

        capturing = true;
    }

    public void releaseFocus()
    {
        if (capturing)
        {
            IViewCanvas viewCanvas = getViewCanvas();
            if ((previousCursor != null) && (previousCursor != viewCanvas.getCursor()))
                viewCanvas.setCursor(previousCursor);
            IActionDispatcher actionDispatcher = getActionDispatcher();
            //pop this listener only if it is still on top
            if (actionDispatcher.peekUserActionListener() == this)
                actionDispatcher.popUserActionListener();
            callback.focusReleased();
        }
        // Actions are re-enabled even when not capturing, so any releaseFocus call leaves the
        // application's actions enabled.
        AbstractUserActionController.enableActions(getApplication(), true);
        capturing = false;
    }

    public void operationCancelled()
    {
    }

    public void focusLost()
    {
        // Cancellation does nothing here, so losing focus simply ends capture as releaseFocus
        // does.
        operationCancelled();
        releaseFocus();
    }

    public boolean isActive()
    {
        return capturing;
    }

    public void mouseMoved(MouseEvent e)
    {
        IViewCanvas viewCanvas = getViewCanvas();
        ISheet activeSheet = getActiveSheet();

        //update cursor to custom
        if (viewCanvas.getCursor() != gatherCursor)
            viewCanvas.setCursor(gatherCursor);

        // visit model to determine which references can be collected
        Point point = e.getPoint();
        // The frame under the pointer supplies both the objects to visit and the space handed to
        // the visitor.
        IFrame frame = viewCanvas.getFrame(point);
        CollectTopInSpotVisitor collector = new CollectTopInSpotVisitor(
                activeSheet,
                viewCanvas,
                frame.getSpace(),
                filter,
                point,
                getApplication().getConstructionDefaults().getSelectionSpot());

        ModelHelpers.visit(frame, collector);
        ICanvasObject result = collector.getResult();
        // Rollover is cleared on every move, so no highlight is left when nothing under the
        // pointer passes the filter.
        viewCanvas.clearRollover();
        if (result != null)
        {
            viewCanvas.addRolloverObject(result);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
        Point point = e.getPoint();
        ISheet activeSheet = getActiveSheet();
        IViewCanvas viewCanvas = getViewCanvas();
        IFrame frame = viewCanvas.getFrame(point);

        //got click on object. now, use model visitor to find that object in hierarchy
        CollectTopInSpotVisitor collector = new CollectTopInSpotVisitor(
                activeSheet,
                viewCanvas,
                frame.getSpace(),
                filter,
                point,
                getApplication().getConstructionDefaults().getSelectionSpot());

        ModelHelpers.visit(frame, collector);
        ICanvasObject result = collector.getResult();

        // A click on empty space, or only on objects the filter rejects, is ignored and capture
        // continues.
        if (result != null)
            callback.objectGathered(result);
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
        // Keys are not interpreted here; the callback receives every key event.
        callback.dispatchEvent(e);
    }

    public void keyPressed(KeyEvent e)
    {
        callback.dispatchEvent(e);
    }

    public void keyReleased(KeyEvent e)
    {
        callback.dispatchEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
    }

    public IApplicationGlobal getApplication()
    {
        return application;
    }

    public IActionDispatcher getActionDispatcher()
    {
        return application.getActionDispatcher();
    }

    public ISheet getActiveSheet()
    {
        return application.getWorkbook().getActiveSheet();
    }

    public IViewCanvas getViewCanvas()
    {
        return application.getViewManager().getViewCanvas();
    }
}
