/*
 * Builds a square from its diagonal. After the first point is picked, the second step shows a live
 * square whose opposite corner is a temporary preview point. Entering the second step creates the
 * two side corners through SquareGlue, four border segments and a filled polygon, and pushes all
 * of them as arguments. On finish, each object in getArguments(0) is moved from the preview point
 * to the point actually picked. The undo name lists the four corners in perimeter order.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.glue.SquareGlue;
import app.polygon.PointsGlue;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SquareByDiagonalController extends AbstractFsmController {
    private final SmartPointTool firstStep = new SmartPointTool("first-point",
            "controllers.squarebydiagonal.firstPoint", "cursors.squarebydiagonal.step1");
    private final SmartPointTool secondStep = new SmartPointTool("second-point",
            "controllers.squarebydiagonal.secondPoint", "cursors.squarebydiagonal.step2",
            new IPreviewProvider() {
                public ICanvasObject getPreview() {
                    return previewPoint;
                }
            }, notInArguments);
    /**
     * Per-construction state that enterState sets and getTransactionName reads. The fields are
     * transient, so Java serialization skips them.
     */
    private transient IPointObject previewPoint;
    private transient IPointObject firstCorner;
    private transient IPointObject secondCorner;
    private transient IPointObject endPoint;
    private transient IPointObject fourthCorner;

    /**
     * Создать контроллер
     */
    public SquareByDiagonalController() {
        super("squarebydiagonal", "undo.create.squarebydiagonal");
        setSteps(firstStep, secondStep);
        addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
        addFinalTransition(secondStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(final Object state) {
        final ISheet sheet = getActiveSheet();
        if (state == secondStep) {
            firstCorner = (IPointObject) getArgument(0, 0);
            // previewPoint is added to the sheet but not pushed as an argument; it acts as the
            // second diagonal end until the real pick replaces it.
            previewPoint = SheetObjects.createEmptyPoint(sheet);
            addObject(previewPoint);
            secondCorner = SheetObjects.createEmptyPoint(sheet);
            secondCorner.setGlue(new SquareGlue(firstCorner, previewPoint));
            pushArgument(secondCorner);

            fourthCorner = SheetObjects.createEmptyPoint(sheet);
            // fourthCorner uses the same SquareGlue as secondCorner, but with the two points in
            // swapped order.
            fourthCorner.setGlue(new SquareGlue(previewPoint, firstCorner));
            pushArgument(fourthCorner);

            //теперь точлка + линии
            List points = new ArrayList();
            // The list order first, second, preview, fourth walks the perimeter, and both the
            // segments and PointsGlue rely on that order.
            points.add(firstCorner);
            points.add(secondCorner);
            points.add(previewPoint);
            points.add(fourthCorner);

            //создать отрезки, обвести точки
            IPointObject prev = null;
            int minZorder = ModelHelpers.getMinZOrder(points) - 1;
            ILineObject segment;
            // Joins each point to its predecessor: (second, first), (preview, second) and (fourth,
            // preview). The segment built after the loop joins first and fourth, giving four
            // segments in all.
            for (Iterator i = points.iterator(); i.hasNext();) {
                IPointObject current = (IPointObject) i.next();
                if (prev != null) {
                    segment = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
                    segment.setGlue(new TwoPointsSegmentGlue(current, prev));
                    pushArgument(segment);
                }
                prev = current;
            }
            segment = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
            segment.setGlue(new TwoPointsSegmentGlue((IPointObject) points.get(0), prev));
            pushArgument(segment);

            //теперь полигончик
            IFilledPolygonObject newPolygon = SheetObjects.createFilledPolygon(sheet);
            newPolygon.setGlue(new PointsGlue(points));
            pushArgument(newPolygon);
        }
        if (isFinished()) {
            // endPoint is the point picked in the second step. If it is previewPoint itself,
            // nothing changes. Otherwise every canvas object in getArguments(0) is re-parented
            // from previewPoint to endPoint, and then previewPoint is deleted.
            endPoint = (IPointObject) getArgument(1, 0);
            if (endPoint != previewPoint) {
                final List args = getArguments(0);
                for (Iterator i = args.iterator(); i.hasNext();) {
                    Object arg = i.next();
                    if (arg instanceof ICanvasObject) {
                        replaceParent((ICanvasObject) arg, previewPoint, endPoint);
                    }
                }
                removeObject(previewPoint);
            }
        }
    }

    @Override
    protected String getTransactionName() {
        // The corners are passed in perimeter order, with endPoint in the place of the preview
        // point.
        return ResourceHelper.formatMessage(undoDescription, new Object[]{firstCorner, secondCorner, endPoint, fourthCorner});
    }
}
