package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.glue.RectangleGlue;
import app.polygon.PointsGlue;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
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
 * Контроллер, создающий прямоугольник по заданной диагонали
 */
public class RectangleByDiagonalController extends AbstractFsmController {

    private final SmartPointTool firstStep =
            new SmartPointTool("first-step", "controllers.rectanglebydiagonal.firstPoint", "cursors.rectanglebydiagonal.step1");
    private final SmartPointTool secondStep =
            new SmartPointTool("second-step", "controllers.rectanglebydiagonal.secondPoint", "cursors.rectanglebydiagonal.step2",
                    new IPreviewProvider() {

                        public ICanvasObject getPreview() {
                            return previewPoint;
                        }
                    }, notInArguments);

    private transient IPointObject previewPoint;
    private transient IPointObject firstPoint;
    private transient IPointObject secondPoint;
    /**
     * Despite its name, this holds the user's second pick, the diagonal's far end.
     */
    private transient IPointObject thirdPoint;
    private transient IPointObject fourthPoint;

    public RectangleByDiagonalController() {
        super("rectanglebydiagonal", "undo.create.rectanglebydiagonal");

        setSteps(firstStep, secondStep);

        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
        addFinalTransition(secondStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object state) {
        ISheet sheet = getActiveSheet();

        // choosing second point
        if (state == secondStep) {
            this.firstPoint = (IPointObject) getArgument(0, 0);

            this.previewPoint = SheetObjects.createEmptyPoint(sheet);
            addObject(previewPoint);

            this.secondPoint = SheetObjects.createEmptyPoint(sheet);
            this.secondPoint.setGlue(new RectangleGlue(this.firstPoint, this.previewPoint));
            pushArgument(this.secondPoint);

            this.fourthPoint = SheetObjects.createEmptyPoint(sheet);
            this.fourthPoint.setGlue(new RectangleGlue(this.previewPoint, this.firstPoint));
            pushArgument(this.fourthPoint);

            List points = new ArrayList();
            points.add(this.firstPoint);
            points.add(this.secondPoint);
            points.add(this.previewPoint);
            points.add(this.fourthPoint);

            IPointObject lastPoint = null;
            int z = ModelHelpers.getMinZOrder(points) - 1;
            for (Iterator iter = points.iterator(); iter.hasNext();) {
                IPointObject point = (IPointObject) iter.next();
                if (lastPoint != null) {
                    ILineObject line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
                    line.setGlue(new TwoPointsSegmentGlue(point, lastPoint));
                    pushArgument(line);
                }
                lastPoint = point;
            }

            ILineObject lineEdge =
                    SheetObjects.createLine(sheet, LineVariant.SEGMENT);
            // This fourth edge joins the first point to the last one, the fourth, closing the
            // outline.
            lineEdge.setGlue(new TwoPointsSegmentGlue((IPointObject) points.get(0), lastPoint));
            pushArgument(lineEdge);

            IFilledPolygonObject polygon = SheetObjects.createFilledPolygon(sheet);
            polygon.setGlue(new PointsGlue(points));
            pushArgument(polygon);

        }

        if (isFinished()) {
            // Step 1 holds the point actually picked as the diagonal's far end.
            this.thirdPoint = (IPointObject) getArgument(1, 0);

            if (this.thirdPoint != this.previewPoint) {
                for (Object obj : getArguments(0)) {
                    if (obj instanceof ICanvasObject) {
                        replaceParent((ICanvasObject) obj, previewPoint, thirdPoint);
                    }
                }
                // Removed only after re-parenting, so the remaining objects no longer depend on
                // it.
                removeObject(previewPoint);
            }
        }
    }

    @Override
    protected String getTransactionName() {
        // Fills the undo message with the corners: first, derived second, picked far end, derived
        // fourth.
        return ResourceHelper.formatMessage(undoDescription, firstPoint, secondPoint, thirdPoint, fourthPoint);
    }
}
