package rus.sketchpad.control.impl.step;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.BaseMultistepController;
import rus.sketchpad.helpers.filters.AndObjectFilter;
import rus.sketchpad.helpers.filters.OnlyVisibleObjectFilter;
import rus.sketchpad.helpers.filters.SelectableObjectFilter;
import rus.sketchpad.helpers.filters.TypeObjectFilter;
import rus.sketchpad.helpers.visitors.CollectAllInRectVisitor;
import rus.sketchpad.helpers.visitors.CollectTopInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

/**
 * Step that get top element in spot with size equal to clicking radius
 * that has type of clicked Class and pass it to controller.
 */
public class GetTopInSpotStep extends ControllerStep {
    private Class type;

    private final static Log log = LogFactory.getLog(GetTopInSpotStep.class);

    /**
     * Step contruction.
     *
     * @param type    type of objects picked by this step.
     * @param greedy  - true then step could execute without waiting and calculate filter.
     * @param message message that appears in status line during step action execution.
     * @param cursor  name of available cursor.
     */
    public GetTopInSpotStep(Class type, boolean greedy, String message, String cursor) {
        super(greedy, message, cursor);
        this.type = type;
    }

    /**
     * Executes this step (see getOrContructResult) and returns
     * result as List.
     *
     * @return List with result, could be empty
     */
    public List getResult() {
        // A null filter type counts as a point click, so a step whose input setter was never
        // called still takes this branch.
        if (getFilterType() == null || getFilterType().equals("point")) {
            List l = new ArrayList();
            // A click on nothing yields an empty list rather than null, so callers can test
            // isEmpty.
            ICanvasObject res = getOrConstructResult();
            if (res != null) {
                l.add(res);
            }
            return l;
        } else if (getFilterType().equals("rect")) {
            // A rectangle selection returns every match inside it, not only the top one, and uses
            // the filter built in init.
            CollectAllInRectVisitor v = createAllRectVisitor();
            ModelHelpers.visit(controller.getApplication().getWorkbook().getActiveSheet(), v);
            return v.getResult();
        } else {
            // An unknown filter type is only logged, and the caller receives null instead of a
            // list.
            log.info("There's no such filterType" + getFilterType());
        }

        return null;
    }

    /**
     * Executes CollectTopInSpotVisitor and return its result.
     *
     * @return ICanvasObject instance that in spot of size selectionSpot
     * around point, has class type and has top place among objects
     * in spot with size selectionSpot around point.
     *
     * if there's no object in spot null returned.
     */
    public ICanvasObject getOrConstructResult() {
        CollectTopInSpotVisitor v = createTopVisitor();
        ModelHelpers.visit(controller.getApplication().getWorkbook().getActiveSheet(), v);
        return v.getResult();
    }

    /**
     * Initializes filter for that step.
     *
     * @param controller    building this step.
     */
    public void init(BaseMultistepController controller) {
        super.init(controller);
        // The filter is built once, here, from the show-hidden setting at init time; changing that
        // setting afterwards leaves this step's filter unchanged until init runs again.
        this.filter =
                new AndObjectFilter(
                        new SelectableObjectFilter(
                                new TypeObjectFilter(type),
                                controller.getApplication().getModeSettings()
                        ),
                        new OnlyVisibleObjectFilter(
                                !controller.getApplication().
                                getWorkbook().getActiveSheet().getSettings().
                                isShowHidden(), false)
                );
    }

}
