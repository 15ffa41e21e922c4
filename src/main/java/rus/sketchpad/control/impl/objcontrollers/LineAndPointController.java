/*
 * Base for tools that build a line from a picked line and a picked point, with subclasses
 * supplying the line's glue through createGlue. Step 0 holds the line and step 1 the point. While
 * the point step is current, buildLine makes a temporary free point standing in for the point not
 * yet chosen, and a line glued to it. When the tool finishes, the line's second parent is switched
 * to the point actually picked and the temporary point is removed. getTuples also accepts a ready
 * selection of one line and one point, in either order.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import filter.Filter;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public abstract class LineAndPointController extends PreviewStep {
    private static final Log log = LogFactory.getLog(LineAndPointController.class);

    protected final FilteredTool lineStep = new FilteredTool("select-line", "", "", ILineObject.class);
    /**
     * pointFilter() is called here, during field initialisation, before any subclass constructor
     * body has run.
     */
    protected final SmartPointTool pointStep = new SmartPointTool("select-point", "", "", new StepPreview(), pointFilter());

    /**
     * Overrides run while this class's fields are being set up, so they must not rely on subclass
     * fields, which are still unset at that moment.
     */
    protected Filter pointFilter() {
        return notInArguments;
    }

    public LineAndPointController(String name, String undoKey, boolean immediate) {
        super(name, undoKey, immediate);
    }

    protected ILineObject buildLine(ILineObject result) {
        ISheet sheet = getSheet();

        if (getCurrentState() == pointStep) {
            fixTargetFrame();

            ILineObject l = (ILineObject) getArgument(0, 0);
            IPointObject p = SheetObjects.createEmptyPoint(sheet);
            if(getArguments(0).size() > 1) {
                SheetObjects.glueToFreePosition(p, ((Vector2D) getArgument(0, 1)));
            } else {
                SheetObjects.glueToFreePosition(p, Vector2D.ZERO);
            }
            setCurrentStepPreview(p);

            result = SheetObjects.createLine(sheet, LineVariant.LINE);
            result.setSmart(false);
            result.setGlue(createGlue(l, p));
        } else {
            // Outside the point step, the passed line is returned as is, and it is adjusted only
            // once the whole tool has finished.
            if (isFinished()) {
                IPointObject previewPoint = (IPointObject) getCurrentStepPreview();
                IPointObject finalPoint = (IPointObject) getArgument(1, 0);

                if (previewPoint != finalPoint) {
                    result.setParent(1, finalPoint);
                    removeObject(previewPoint);
                }
            }
        }

        return result;
    }

    protected abstract IGlue createGlue(ILineObject line, IPointObject center);

    @Override
    protected Collection getTuples(List objects) {
        // Only a selection of exactly two objects can form a tuple; every element must be an
        // ICanvasObject, or the casts below throw ClassCastException.
        if (objects.size() != 2) {
            return Collections.EMPTY_LIST;
        }

        Object obj0 = objects.get(0);
        Object obj1 = objects.get(1);

        ICanvasObject c1 = (ICanvasObject) obj0;
        ICanvasObject c2 = (ICanvasObject) obj1;

        // The tuple is always ordered as line then point, so selecting a point and then a line
        // yields {line, point}; two lines or two points yield no tuple.
        if (c1 instanceof ILineObject && c2 instanceof IPointObject) {
            return Collections.singletonList(new Object[] { c1, c2 });
        } else if (c2 instanceof ILineObject && c1 instanceof IPointObject) {
            return Collections.singletonList(new Object[] { c2, c1 });
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    protected ICanvasObject buildPreview(ICanvasObject obj) {
        return buildLine((ILineObject) obj);
    }
}
