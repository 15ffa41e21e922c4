package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.glue.ParallelogramGlue;

import app.polygon.PointsGlue;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsSegmentGlue;

/**
 * Контроллер, создающий параллелограмм по трем точкам
 */
public class ParallelogramController extends AbstractFsmController {

    private final IInteractiveStep firstPointStep =
            new SmartPointTool("first-point", "controllers.parallelogram.firstPoint", "cursors.parallelogram.step1");
    private final IInteractiveStep secondPointStep =
            new SmartPointTool("second-point", "controllers.parallelogram.secondPoint", "cursors.parallelogram.step2",
                    notInArguments);
    private final IInteractiveStep thirdPointStep =
            new SmartPointTool("third-point", "controllers.parallelogram.thirdPoint", "cursors.parallelogram.step3",
                    new IPreviewProvider() {

                        public ICanvasObject getPreview() {
                            return previewPoint;
                        }
                    }, notInArguments);

    /**
     * Temporary third point that the preview figure hangs on until the user fixes the real third
     * point.
     */
    private transient IPointObject previewPoint;

    private transient IPointObject firstPoint;
    private transient IPointObject secondPoint;
    private transient IPointObject thirdPoint;
    private transient IPointObject fourthPoint;

    public ParallelogramController() {
        super("parallelogram", "undo.create.parallelogram");

        setSteps(firstPointStep, secondPointStep, thirdPointStep);

        // Steps run strictly first, second, third; getArgument(0, 0) and getArgument(1, 0) below
        // depend on this order.
        addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
        addTransition(secondPointStep, AbstractStep.COMPLETED_EVENT, thirdPointStep);

        addFinalTransition(thirdPointStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object argument) {
        // choosing third point
        if (argument == thirdPointStep) {
            ISheet sheet = getActiveSheet();

            this.firstPoint = (IPointObject) getArgument(0, 0);
            this.secondPoint = (IPointObject) getArgument(1, 0);

            this.previewPoint = SheetObjects.createEmptyPoint(sheet);
            this.thirdPoint = previewPoint;

            addObject(this.previewPoint);

            List points = new ArrayList();
            points.add(this.firstPoint);
            points.add(this.secondPoint);
            points.add(this.thirdPoint);

            // adding fourth point
            this.fourthPoint = SheetObjects.createEmptyPoint(sheet);
            this.fourthPoint.setGlue(new ParallelogramGlue(this.firstPoint, this.secondPoint, this.thirdPoint));
            pushArgument(this.fourthPoint);
            points.add(this.fourthPoint);
            
            // adding lines
            IPointObject lastPoint = (IPointObject) points.get(points.size() - 1);
            int z = ModelHelpers.getMinZOrder(points) - 1;
            for (Iterator pit = points.iterator(); pit.hasNext();) {
                IPointObject point = (IPointObject) pit.next();
                ILineObject line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
                line.setGlue(new TwoPointsSegmentGlue(point, lastPoint));
                pushArgument(line);
                lastPoint = point;
            }
            
            // adding polygon
            IFilledPolygonObject polygon = SheetObjects.createFilledPolygon(sheet);
            polygon.setGlue(new PointsGlue(points));
            pushArgument(polygon);
        }

        // This check runs on every entry, independently of the step check above, so both blocks
        // may run in one call.
        if (isFinished()) {
            this.thirdPoint = (IPointObject) getArgument(2, 0);

            if (this.thirdPoint != this.previewPoint) {
                for (Object obj : getArguments(0)) {
                    if (obj instanceof ICanvasObject) {
                        replaceParent((ICanvasObject) obj, previewPoint, thirdPoint);
                    }
                }
                for (Object obj : getArguments(1)) {
                    if (obj instanceof ICanvasObject) {
                        replaceParent((ICanvasObject) obj, previewPoint, thirdPoint);
                    }
                }
                // Deleted only after the re-parenting loops, so nothing built here is left
                // pointing at it.
                removeObject(previewPoint);
            }
        }
    }

    @Override
    protected String getTransactionName() {
        // Fills the undo message with the four corners in order; once finished, thirdPoint is the
        // point actually picked.
        return ResourceHelper.formatMessage(undoDescription, firstPoint, secondPoint, thirdPoint, fourthPoint);
    }
}
