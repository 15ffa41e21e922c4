/*
 * Lets the user pick a canvas object that passes one of several filters, then posts the event
 * paired with the first filter that accepts it. Moving the pointer highlights the candidates under
 * it. Pressing the drag button picks a lone candidate at once, or opens a popup menu when there
 * are several. Candidates are collected by hit testing with a filter built from all given filters,
 * the mode restrictions and visibility. The menuOpen flag, kept by the popup listener, freezes
 * hover highlighting while a menu is shown.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import app.UiUtils;
import filter.AndFilter;
import filter.Filter;
import filter.OrFilter;
import filter.ValidatedFilter;
import filter.VisibilityFilter;
import pick.HitCollector;
import pick.HitVisitor;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.controllers.SelectionController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.ViewCanvas;

public class MultiFilterStep extends AbstractStep {
    /**
     * Order matters: acceptPoint and fireForObject stop at the first filter that accepts an
     * object.
     */
    protected final List<Filter> filters = new ArrayList<>();
    /**
     * Keyed by filter instance; if the same filter appears twice, the later event replaces the
     * earlier one.
     */
    protected final Map<Filter, FsmEvent> eventByFilter = new HashMap<>();
    private boolean menuOpen = false;
    private boolean dragging = false;
    private final OrFilter filterGroup;

    /**
     * filters and events are parallel arrays, and event i is posted for filter i. events needs at
     * least as many entries as filters, or the loop fails with an index error.
     */
    public MultiFilterStep(final String ID, final String name, final String toolTip,
                           final Filter[] filters, final FsmEvent[] events) {
        super(ID, name, toolTip);
        this.filters.addAll(Arrays.asList(filters));
        for (int f = 0; f < filters.length; f++) {
            final Filter filter = filters[f];
            final FsmEvent event = events[f];
            eventByFilter.put(filter, event);
        }
        // Combined once here and reused by getActualFilter for every hit test.
        filterGroup = new OrFilter(filters);
    }

    public void start() {
        super.start();
        dragging = false;
    }

    public void end() {
        super.end();

        // in interactive mode clear highlighted objects on exit
        if (isInteractiveMode()) {
            final ViewCanvas canvas = getViewCanvas();
            canvas.clearHighlight();
            canvas.resetOverlay();
        }
    }

    public void keyPressed(final KeyEvent e) {
        super.keyPressed(e);

        // Holding Tab highlights every matching object in the target frame, and releasing Tab
        // clears the highlight again.
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            selectAllMatching(getViewCanvas());
        }
    }

    public void keyReleased(final KeyEvent e) {
        super.keyReleased(e);

        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            getViewCanvas().clearHighlight();
        }
    }

    public void mouseMoved(final MouseEvent e) {
        super.mouseMoved(e);

        // show all supported objects at current point
        if (!isMenuOpen()) {
            final Point point = e.getPoint();
            final Vector2D logicalPoint = getTargetFrame().getSpace().toLogical(point);

            // find all filtered targets
            final HitCollector visitor = hitTest(point);
            visitAtPoint(point, visitor);

            clearAndSelectList(visitor.getResult(), e, logicalPoint);
        }
    }

    public void mouseDragged(final MouseEvent e) {
        dragging = true;
        // A drag reuses the hover path, so candidates under the pointer stay highlighted while the
        // button is held.
        mouseMoved(e);
    }

    public void mousePressed(final MouseEvent e) {
        super.mousePressed(e);

        if (MouseEventUtils.isDragButton(e)) {
            // find all filtered targets
            if (!isMenuOpen()) {
                final Point point = e.getPoint();
                final Vector2D logicalPoint = getTargetFrame().getSpace().toLogical(point);

                // find all filtered targets
                final HitCollector visitor = hitTest(point);
                visitAtPoint(point, visitor);

                // One candidate fires directly, several open a menu at the press position, and
                // none does nothing.
                chooseFromList(visitor.getResult(), e, logicalPoint);
            }
            dragging = false;
        }
    }

    public void mouseReleased(final MouseEvent e) {
        final long time = System.currentTimeMillis();
        final long lastPress = getController().getLastTimePressed();
        if (MouseEventUtils.isDragButton(e)) {
            if (dragging) {
                final long delta = time - lastPress;
                // A drag held longer than 500 is treated as a press at the release point. Pressed
                // at time 1000 and released at 1700 gives delta 700, so the object under the
                // release position is picked. Released at 1300 gives 300, and nothing is picked.
                if (delta > 500) {
                    mousePressed(e);
                }
                dragging = false;
            }
        }
    }

    @Override
    public void onTargetFrameChanged(IFrame targetFrame) {
        super.onTargetFrameChanged(targetFrame);
    }

    /**
     * Used when a point is supplied without a mouse pick. Only the object is pushed, with no
     * logical point, and objects that no filter accepts are ignored.
     */
    public void acceptPoint(final ICanvasObject target) {
        // do we care?
        for (final Filter filter : filters) {
            if (filter.evaluate(target)) {
                fireEventFor(target);
                return;
            }
        }
    }

    protected void selectAllMatching(final ViewCanvas canvas) {
        final IFrame frame = getTargetFrame();
        if (frame != null) {
            // Searches only the frame's own object list, through the same filter used for hit
            // testing.
            final List<ICanvasObject> objects = ModelHelpers.findObjects(frame.getObjects(), getActualFilter());
            for (final ICanvasObject nextObject : objects) {
                canvas.highlight(nextObject);
            }
        }
    }

    protected void chooseFromList(final List<ICanvasObject> visitor,
                                  final MouseEvent e, final Vector2D logicalPoint) {
        if (visitor.size() == 1) {
            // quick navigation
            final ICanvasObject object = visitor.get(0);
            fireForObject(object, logicalPoint);
        }
        else if (visitor.size() > 1) {
            showPopupMenu(visitor, logicalPoint, e.getX(), e.getY());
        }
    }

    protected void clearAndSelectList(final List<ICanvasObject> visitor,
                                      final MouseEvent e, final Vector2D logicalPoint) {
        final ViewCanvas canvas = getViewCanvas();

        // show list of object
        canvas.clearHighlight();
        selectAll(visitor);
    }

    /**
     * This loop does not stop at a match. An object accepted by two filters is pushed twice and
     * both events are posted, in filter order.
     */
    protected void fireEventFor(final ICanvasObject object) {
        // we care
        for (final Filter filter : filters) {
            if (filter.evaluate(object)) {
                // we like it!
                pushArgument(object);
                final FsmEvent event = eventByFilter.get(filter);
                assert event != null : "Event for filter" + filter + " is not set";
                postEvent(event);
            }
        }
    }

    protected void fireForObject(final ICanvasObject object, final Vector2D logicalPoint) {
        for (final Filter filter : filters) {
            // Pushes the object, then the logical point, before the event is posted.
            if (filter.evaluate(object)) {
                // we like it!
                pushArgument(object);
                pushArgument(logicalPoint);
                final FsmEvent event = eventByFilter.get(filter);
                assert event != null : "Event for filter" + filter + " is not set";
                postEvent(event);
                return;
            }
        }

        // Reached only when no filter accepts the object; hit-test and menu candidates come from
        // getActualFilter, which is built on these same filters.
        throw new AssertionError("Object " + object + " is not known by any filter");
    }

    public HitCollector hitTest(final Point point) {
        return new HitCollector(getSheet(), getViewCanvas(), getActualFilter(),
                point, getApplication().getConstructionDefaults().getSelectionSpot());
    }

    public Filter getActualFilter() {
        // Candidates must pass the filter group, checked against the current mode settings. The
        // visibility filter is enabled when the sheet does not show hidden objects.
        return new AndFilter(new ValidatedFilter(filterGroup, getApplication().getModeSettings()),
                new VisibilityFilter(!getSheet().getSettings().isShowHidden()));
    }

    protected boolean isMenuOpen() {
        return menuOpen;
    }

    protected void selectAll(final List visitor) {
        final ViewCanvas canvas = getViewCanvas();
        for (final Object nextObject : visitor) {
            canvas.highlight((ICanvasObject) nextObject);
        }
    }

    protected void showPopupMenu(final List<ICanvasObject> items,
                                 final Vector2D logicalPoint,
                                 final int x, final int y) {
        final ViewCanvas canvas = getViewCanvas();
        final JPopupMenu menu = new JPopupMenu();
        final ObjectReferences references = new ObjectReferences(getSheet(), false);
        for (final ICanvasObject nextObject : items) {
            final Action action = new PopupAction(nextObject, logicalPoint);
            final JMenuItem mi = UiUtils.createMenuItem(action, references, ObjectFormatters.MENU_ITEM_STYLE);
            // Each item highlights its object while hovered, so the user sees which candidate a
            // menu entry refers to.
            mi.addMouseListener(new HoverHighlightListener(canvas, nextObject));
            menu.add(mi);
        }
        menu.addPopupMenuListener(new PopupVisibilityListener());
        menu.show(canvas.getComponent(), x, y);
    }

    private void visitAtPoint(final Point point, final HitVisitor visitor) {
        // With a fixed target frame, only that frame's contents are searched. Otherwise the
        // objects visible at the point anywhere on the sheet are visited.
        if (getController().isTargetFrameFixed()) {
            // look only deeper
            ModelHelpers.visit(getTargetFrame(), visitor);
        }
        else {
            // look everywhere
            ModelHelpers.visit(SelectionController.findVisibleObjects(getSheet(), point), visitor);
        }
    }

    private class PopupAction extends AbstractAction {
        private final ICanvasObject actionObject;
        private final Vector2D actionPoint;

        public PopupAction(final ICanvasObject actionObject,
                           final Vector2D actionPoint) {
            super(actionObject.toString());
            this.actionObject = actionObject;
            this.actionPoint = actionPoint;
        }

        public void actionPerformed(final ActionEvent e) {
            // Choosing an item fires for that object with the logical point of the original press,
            // not the position of the menu click.
            fireForObject(actionObject, actionPoint);
        }
    }

    private class PopupVisibilityListener implements PopupMenuListener {
        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            menuOpen = true;
        }

        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            menuOpen = false;
        }

        public void popupMenuCanceled(final PopupMenuEvent e) {
            menuOpen = false;
        }
    }

    public String toString() {
        return super.toString() + " [" + filters.size() + "]";
    }
}
