package rus.sketchpad.control.impl.step;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.BaseMultistepController;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.visitors.CollectAllInRectVisitor;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;

/**
 * Basic class for all controller's steps.
 * Wraps functionality of visitors.
 */
public abstract class ControllerStep {
    private final static Log log = LogFactory.getLog(ControllerStep.class);
    /**
     * Sets execute method.
     * true - then step is greedy and executes
     * without any interaction with client.
     * false - step is not greedy and requires interaction with
     * user. After this interaction step returns control to controller
     * that think that step has already executed and erase it.
     */
    protected boolean greedy;
    /**
     * sets filter type of step input, e.g. "point" or "rect".
     */
    private String filterType;
    /**
     * Clicking point.
     */
    protected Point point;
    /**
     * Clicking rect.
     */
    protected Rectangle rect;
    /**
     * Filter object used in recognize objects and sometimes could depends
     * on controller and its internal state.
     */
    protected IBooleanObjectFilter filter;
    /**
     * Message that appeared in status line while current step is being executed.
     */
    protected String message;
    /**
     * Cursor that appeared while current step is being executed.
     */
    protected String cursor;
    /**
     * Owner controller.
     */
    protected BaseMultistepController controller;

    /**
     * greedy, message and cursor are fixed at construction; filter, point, rect and controller
     * stay null until set, so init and an input setter must run before any create*Visitor call.
     */
    public ControllerStep(boolean greedy, String message, String cursor) {
        this.greedy = greedy;
        this.message = message;
        this.cursor = cursor;
    }

    /**
     * Sets input for this step with point.
     *
     * @param point clicking point.
     */
    public void setPoint(Point point) {
        // Only the point setter records its input type; nothing here sets "rect", so a caller that
        // assigns rect must also call setFilterType("rect") or getResult keeps treating the input
        // as a point.
        this.point = point;
        setFilterType("point");
    }

    /**
     * Sets filter for exact step execution.
     *
     * @param filter IBooleanObjectFilter instance
     */
    public void setFilter(IBooleanObjectFilter filter) {
        this.filter = filter;
    }

    /**
     * Sets type of this step input, e.g. "point" or "rect".
     *
     * @param filterType - type of input for this step.
     */
    public void setFilterType(String filterType) {
        // Subclasses compare this with "point" and "rect" and treat null as "point"; any other
        // string makes their getResult return null.
        this.filterType = filterType;
    }

    public String getFilterType() {
        return filterType;
    }


    public boolean isGreedy() {
        return greedy;
    }

    /**
     * Initializes current step with its controller.
     *
     * @param controller    building this step.
     */
    public void init(BaseMultistepController controller) {
        // Subclasses override this to build their filter from the controller, so they must call it
        // before reading controller.
        this.controller = controller;
    }

    /**
     * Returns result of current step execution as Canvas Object if exists.
     * 
     * @return ICanvasObject or null.
     */
    public abstract ICanvasObject getOrConstructResult();

    /**
     * Performs current step action and returns List of result.
     * List could contain elements or not.
     * 
     * @return List with step result.
     */
    public abstract List getResult();

    /**
     * Creates and configures CollectAllInSpotVisitor using clicking point.
     *
     * @return CollectAllInSpotVisitor visitor.
     */
    protected CollectAllInSpotVisitor createAllVisitor() {
        // The active sheet is looked up anew on every call, so a visitor built after a sheet
        // switch searches the new sheet. The spot size comes from the construction defaults, not
        // from the step.
        return new CollectAllInSpotVisitor(controller.getApplication().getWorkbook().getActiveSheet(),
                controller.getApplication().getViewManager().getViewCanvas(),
                controller.getApplication().getWorkbook().getActiveSheet().getRootSpace(),
                filter,
                point,
                controller.getApplication().getConstructionDefaults().getSelectionSpot()
        );
    }

    /**
     * Creates and configures CollectAllInRectVisitor using clicking rect.
     *
     * @return CollectAllInRectVisitor visitor.
     */
    protected CollectAllInRectVisitor createAllRectVisitor() {
        // The rect visitor takes no root space and no selection spot; it matches against rect as
        // given, so rect must already be in the coordinates this visitor expects.
        return new CollectAllInRectVisitor(
                controller.getApplication().getWorkbook().getActiveSheet(),
                controller.getApplication().getViewManager().getViewCanvas(),
                filter,
                rect);
    }

    /**
     * Creates and configures CollectTopInSpotVisitor using clicking point.
     *
     * @return CollectTopInSpotVisitor visitor.
     */
    protected CollectTopInSpotVisitor createTopVisitor() {
        // Takes the same arguments as createAllVisitor, so both search the same spot around point
        // with the same filter.
        return new CollectTopInSpotVisitor(
                controller.getApplication().getWorkbook().getActiveSheet(),
                controller.getApplication().getViewManager().getViewCanvas(),
                controller.getApplication().getWorkbook().getActiveSheet().getRootSpace(),
                filter,
                point,
                controller.getApplication().getConstructionDefaults().getSelectionSpot()
        );
    }


    /**
     * Returns current step cursor.
     *
     * @return current step cursor.
     */
    public String getCursor() {
        return cursor;
    }

    /**
     * Returns current step message.
     *
     * @return current step message.
     */
    public String getMessage() {
        return message;
    }
}
