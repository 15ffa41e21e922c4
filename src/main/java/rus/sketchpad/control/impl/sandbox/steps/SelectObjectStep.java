/*
 * Finds a canvas object under the mouse that passes the step's filter, and completes the step with
 * it. On each mouse move, every matching object at the cursor is collected and shown as a
 * rollover. A press collects the same set; a single hit is reported at once, and several hits open
 * a popup so the user can pick one. Results leave through pushArgument followed by
 * changeState(COMPLETED). While that popup is visible, popupShown (set by
 * SelectObjectPopupListener) suspends hit testing.
 */
package rus.sketchpad.control.impl.sandbox.steps;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.filters.OnlyVisibleObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TypeObjectFilter;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

/**
 * performs a search for a suitable object under the specified spot and
 * escalates the search to the caller
 */
public class SelectObjectStep extends AbstractFSMStep {
    /**
     * The caller's criterion. getActualFilter wraps it with selectability and visibility checks
     * each time it is used.
     */
    protected final IBooleanObjectFilter filter;
    /**
     * Package-visible so SelectObjectPopupListener can set it. It is true while a narrowing popup
     * is on screen.
     */
    boolean popupShown = false;
    /**
     * Set by mouseDragged and cleared by mousePressed and mouseReleased. It lets mouseReleased
     * turn a long drag into a selection.
     */
    private boolean dragged = false;

    public SelectObjectStep(String aName, String aTitle, String aDescription, IBooleanObjectFilter filter) {
        super(aName, aTitle, aDescription);
        this.filter = filter;
    }

    /**
     * Shortcut constructor that accepts only objects of the given type, through TypeObjectFilter.
     */
    public SelectObjectStep(String aName, String aTitle, String aDescription, Class ofType) {
        super(aName, aTitle, aDescription);
        this.filter = new TypeObjectFilter(ofType);
    }

    @Override
    public void start() {
        super.start();
        // Reset so that a drag left over from an earlier run cannot trigger a selection on the
        // first release.
        dragged = false;
        if (isInteractiveMode()) {
            highlightCandidates(getViewCanvas());
        }
    }

    @Override
    public void end() {
        super.end();
        if (isInteractiveMode()) {
            getViewCanvas().clearRollover();
            getViewCanvas().clearHighlighted();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);
        // Tab briefly flashes every candidate in the target frame.
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            highlightCandidates(getViewCanvas());
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        super.keyReleased(e);
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            getViewCanvas().clearRollover();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        // Hit testing is skipped while the narrowing popup is open, so rollovers do not change
        // under the menu.
        if (!isWaitingForPopupMenu()) {
            Point spot = e.getPoint();
            IFrame target = getTargetFrame();
            ISpace space = target.getSpace();
            // Hit testing uses the pixel spot. place is the same spot in logical coordinates and
            // travels with any result.
            Vector2D place = space.toLogical(spot);
            CollectAllInSpotVisitor v = createAllVisitor(spot, space);
            ModelHelpers.visit(target, v);
            processRollovers(v.getResult(), e, place);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        this.dragged = true;
        // A drag is handled like a move, so rollovers follow the cursor.
        mouseMoved(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if (!isWaitingForPopupMenu()) {
            Point spot = e.getPoint();
            IFrame target = getTargetFrame();
            ISpace space = target.getSpace();
            Vector2D place = space.toLogical(spot);
            CollectAllInSpotVisitor v = createAllVisitor(spot, space);
            ModelHelpers.visit(target, v);
            processFound(v.getResult(), e, place);
        }
        // Cleared after every press, so only a drag that follows the press counts in
        // mouseReleased.
        dragged = false;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        long now = System.currentTimeMillis();
        long last = getController().getLastTimePressed();
        // a long drag ending here counts as a selection click
        if (dragged) {
            // Example: a press at t=1000 ms followed by a release at t=1700 gives 700 > 500, so
            // the release point is handled as a press. A release at t=1300 only clears the flag.
            // The press time comes from the controller's getLastTimePressed.
            if (now - last > 500) {
                mousePressed(e);
            }
            dragged = false;
        }
    }

    @Override
    public void targetFrameChanged(IFrame frame) {
        super.targetFrameChanged(frame);
        // A new frame has different objects, so its candidates are flashed again.
        highlightCandidates(getViewCanvas());
    }

    /**
     * Only the raw filter is consulted here, not the selectability and visibility checks of
     * getActualFilter. A match completes the step with the object alone, without a place.
     */
    public void tryObject(ICanvasObject object) {
        if (filter.evaluate(object)) {
            reportFoundObject(object);
        }
    }

    protected void highlightCandidates(final IViewCanvas target) {
        // Every matching object in the frame becomes a rollover. clearRollover is then queued with
        // invokeLater, so the highlight lasts only until the event queue runs that task.
        List<ICanvasObject> found = ModelHelpers.findObjects(getTargetFrame().getObjects(), getActualFilter());
        for (ICanvasObject i : found) {
            target.addRolloverObject(i);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              target.clearRollover();
            }
          } );
    }

    protected void processFound(final List found, MouseEvent e, Vector2D place) {
        // One hit completes the step at once with the object and the place. Several hits open a
        // popup at the mouse's pixel position. No hits leaves the step running.
        if (found.size() == 1) {
            reportFoundObject((ICanvasObject) found.get(0), place);
        }
        else if (found.size() > 1) {
            narrowSelection(found, place, e.getX(), e.getY());
        }
    }

    protected void processRollovers(List found, MouseEvent e, Vector2D place) {
        // start with no rollovers
        IViewCanvas canvas = getViewCanvas();
        // Cleared first so that objects no longer under the cursor lose their rollover.
        canvas.clearRollover();
        addRollover(found);
    }

    /**
     * This form pushes one argument. The overload below pushes two, the object then the place.
     */
    protected void reportFoundObject(ICanvasObject found) {
        pushArgument(found);
        changeState(COMPLETED);
    }

    protected void reportFoundObject(ICanvasObject found, Vector2D place) {
        pushArgument(found);
        pushArgument(place);
        changeState(COMPLETED);
    }

    protected CollectAllInSpotVisitor createAllVisitor(Point spot, ISpace space) {
    	// The tolerance around spot comes from the application's construction defaults. Both
    	// visitor factories share it and the same actual filter.
    	return new CollectAllInSpotVisitor(getSheet(), getViewCanvas(), space, getActualFilter(), spot,
    			getApplication().getConstructionDefaults().getSelectionSpot());
    }

    protected CollectTopInSpotVisitor createTopVisitor(Point spot, ISpace space) {
    	return new CollectTopInSpotVisitor(getSheet(), getViewCanvas(), space, getActualFilter(), spot,
    			getApplication().getConstructionDefaults().getSelectionSpot());
    }

    protected IBooleanObjectFilter getActualFilter() {
    	// Rebuilt on every call, so the current mode settings and the sheet's show-hidden setting
    	// always apply.
    	return new AndObjectFilter(new SelectableObjectFilter(filter, getApplication().getModeSettings()), new OnlyVisibleObjectFilter(!getSheet().getSettings().isShowHidden()));
    }

    protected boolean isWaitingForPopupMenu() {
    	return popupShown;
    }

    protected void addRollover(List rollovers) {
        IViewCanvas canvas = getViewCanvas();
        for (Iterator i = rollovers.iterator(); i.hasNext();) {
            ICanvasObject potential = (ICanvasObject) i.next();
            canvas.addRolloverObject(potential);
        }
    }

    protected void narrowSelection(List acceptable, Vector2D place, int x, int y) {
        // Each item completes the step through SelectObjectPopupAction with the same place. The
        // listener raises popupShown until the menu closes.
        JPopupMenu popup = new JPopupMenu();
        for (Iterator i = acceptable.iterator(); i.hasNext();) {
            ICanvasObject cae = (ICanvasObject) i.next();
            popup.add(new JMenuItem(new SelectObjectPopupAction(this, cae, place)));
        }
        popup.addPopupMenuListener(new SelectObjectPopupListener(this));
        popup.show(getViewCanvas().getComponent(), x, y);
    }

    protected void narrowSelectionEx(List acceptable, int x, int y) {
        // Variant that takes ready-made actions, so a subclass decides what each choice does.
        // Every list element must be an AbstractAction, or the cast throws.
        JPopupMenu popup = new JPopupMenu();
        for (Iterator i = acceptable.iterator(); i.hasNext();) {
            AbstractAction cae = (AbstractAction) i.next();
            popup.add(new JMenuItem(cae));
        }
        popup.addPopupMenuListener(new SelectObjectPopupListener(this));
        popup.show(getViewCanvas().getComponent(), x, y);
    }

    public String toString() {
        // Includes the filter so a logged step shows what it accepts.
        return super.toString() + " [" + filter + "]";
    }
}
