/*
 * Drives the point-by-point construction of a filled polygon, optionally with a border of
 * segments. The user ends it by picking the first vertex or a used vertex again, or through a
 * break event such as the ENTER wrapper. Subclasses wire the steps in setup, which runs on each
 * attach. Each refresh goes through buildPreview. It first swaps the moving cursor point for the
 * point actually picked, then either finalises the polygon or adds a new cursor point together
 * with the border segments leading to it.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.polygon.PointsGlue;
import app.undo.PropertyChange;
import filter.Filter;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsLineGlue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Контроллер завершаемого полигона
 *
 */
public abstract class PolygonController extends PreviewStep {
    /**
     * Decides which objects the next-point steps may pick. Before any argument exists, everything
     * passes. Objects the controller made itself (the cursor point, the polygon preview and both
     * border segments) are never picked. After more than three argument levels, the first argument
     * and the one at depth argc - 2 become pickable again so they can close the shape. Any other
     * object already among the arguments is rejected.
     */
    protected final Filter previewFilter = new Filter() {
        public boolean evaluate(ICanvasObject el) {
            final int argc = getArgumentsDepth();
            if (argc == 0) {
                return true;
            }
            //точки выбора нужных контролируем особенным образом, т.к. они порождены кодом.
            if (getCurrentStepPreview() == el) {
                return false;
            }
            if (getConstructionPreview() == el) {
                return false;
            }
            if (startSegment == el) {
                return false;
            }
            if (closingSegment == el) {
                return false;
            }
            if (argc > 3 && hasArgument(0, 0) && (getArgument(0, 0) == el || getArgument(argc - 2, 0) == el)) {
                return true;
            }
            return !containsArgument(el);
        }
    };
    protected SmartPointTool firstStep = new SmartPointTool("smart-point",
            null, "cursors.filled-polygon.firstStep");
    protected SmartPointTool nextStep = new SmartPointTool("smart-point",
            null, "cursors.filled-polygon.nextStep",
            new PreviewStep.StepPreview(), previewFilter);
    protected SmartPointTool nextStepAlt = new SmartPointTool("smart-point",
            null, "cursors.filled-polygon.nextStep",
            new PreviewStep.StepPreview(), previewFilter);
    /**
     * Like nextStep, except that picking the first argument, or (with more than three levels) the
     * argument at depth argc - 2, posts BREAK_EVENT instead of submitting it. This ends the
     * polygon without adding a duplicate vertex.
     */
    protected SmartPointTool closingStep = new SmartPointTool("smart-point",
            null, "cursors.filled-polygon.nextStep",
            new PreviewStep.StepPreview(), previewFilter) {
        @Override
        protected void submitObject(final ICanvasObject el) {
            final int argc = getArgumentsDepth();
            boolean close = false;
            close |= (el == getArgument(0, 0));
            if (argc > 3) {
                close |= (el == getArgument(argc - 2, 0));
            }
            if (close) {
                postEvent(BreakWrapperStep.BREAK_EVENT);
            } else {
                super.submitObject(el);
            }
        }

        @Override
        protected void submitAtPoint(final ICanvasObject el, final Point pt) {
            final int argc = getArgumentsDepth();
            boolean close = false;
            close |= (el == getArgument(0, 0));
            if (argc > 3) {
                close |= (el == getArgument(argc - 2, 0));
            }
            if (close) {
                postEvent(BreakWrapperStep.BREAK_EVENT);
            } else {
                super.submitAtPoint(el, pt);
            }
        }
    };
    /**
     * Pairs closingStep with the ENTER keystroke in a BreakWrapperStep that subclasses can place
     * in setup.
     */
    protected final IInteractiveStep enterKeyTrigger = new BreakWrapperStep(closingStep, KeyStroke.getKeyStroke("ENTER"), true);
    /**
     * Set from each action's default hint; when true, border segments are built alongside the
     * polygon.
     */
    private boolean withBorder = false;
    /**
     * When true, handleAction leaves the cursor and title ids of the four steps unchanged.
     */
    protected boolean cursorLocked = false;
    /**
     * Border segment from the last picked point to the cursor point. It is pushed as an argument
     * and removed on finish.
     */
    private ILineObject startSegment;
    /**
     * Border segment from the first point to the cursor point. It is created once per construction
     * and re-glued afterwards; on finish it joins the first point to the point at depth argc - 2.
     */
    private ILineObject closingSegment;

    /**
     * Конструктор контроллера
     *
     * @param section имя ветки общих настроек
     */
    public PolygonController(final String section, final String undoDescription) {
        super(section, undoDescription);
        setSelectArguments(false);
    }

    @Override
    public void attachQuietly(final IApplicationGlobal app, final IActionDispatcher target) {
        super.attachQuietly(app, target);
        // setup runs after the inherited attach, on every attach, so the subclass transitions are
        // built on an attached controller.
        setup();
    }

    /**
     * Сконструировать переходы на основе токенов в зависимости от сценария
     */
    protected abstract void setup();

    /**
     * Постоить, перестроить полигон
     *
     * @param existingObject существующий полигон
     * @return модифицированный полигон
     */
    @Override
    protected ICanvasObject buildPreview(final ICanvasObject existingObject) {
        final ISheet sheet = getActiveSheet();
        final int argc = getArgumentsDepth();
        // If the latest argument is a point and it is not the cursor, the polygon and both border
        // segments are moved from the cursor to that point and the cursor is deleted. If the
        // cursor itself was picked, it is made visible and kept as a vertex.
        if (existingObject != null && hasArgument(argc - 1, 0) && getArgument(argc - 1, 0) instanceof IPointObject) {
            IPointObject cursorPoint = (IPointObject) getCurrentStepPreview(), argPoint = (IPointObject) getArgument(argc - 1, 0);
            if (cursorPoint != argPoint) {
                replaceParent(existingObject, cursorPoint, argPoint);
                if (startSegment != null) {
                    replaceParent(startSegment, cursorPoint, argPoint);
                }
                if (closingSegment != null) {
                    replaceParent(closingSegment, cursorPoint, argPoint);
                }
                removeObject(cursorPoint);
            } else {
                cursorPoint.setVisibility(Visibility.VISIBLE);
            }
        }
        // On finish, the polygon gets its final vertex list without the cursor point. With a
        // border, the closing segment is re-glued from the first point to the point at depth argc
        // - 2 and the start segment is removed. The polygon is then pushed as the last argument.
        if (isFinished()) {
            //обработка завершения
            IPointObject prevPoint = (IPointObject) getArgument(argc - 2, 0);
            IPointObject firstPoint = (IPointObject) getArgument(0, 0);
            List points = getPoints();
            points.remove(getCurrentStepPreview());
            if (existingObject != null) {
                IFilledPolygonObject poligon = (IFilledPolygonObject) existingObject;
                getTransaction().add(new PropertyChange(poligon, "glue", new PointsGlue(points)));
            }
            if (withBorder) {
                getTransaction().add(new PropertyChange(closingSegment, "glue", new TwoPointsLineGlue(firstPoint, prevPoint)));
                removeObject(startSegment);
            }
            setCurrentStepPreview(null);
            pushArgument(existingObject);
            return existingObject;
        } else if (isAtStart() || argc <= 0 || !hasArgument(argc - 1, 0)) {
            return existingObject;
        } else {
            //пока не исчерпали все точки
            fixTargetFrame();
            IPointObject prev = (IPointObject) getArgument(argc - 1, 0);
            // The new cursor point starts on top of the last picked point and becomes the step
            // preview, so the polygon and the border stretch from there.
            IPointObject point = SheetObjects.createEmptyPoint(sheet);
            SheetObjects.glueToFreePosition(point, prev.getVector());
            setCurrentStepPreview(point);
            if (withBorder) {
                startSegment = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
                startSegment.setGlue(new TwoPointsLineGlue(prev, point));
                pushArgument(startSegment);
                IPointObject first = (IPointObject) getArgument(0, 0);
                // The closing segment is added to the sheet the first time and later changed
                // through a PropertyChange in the transaction. reset clears it, so the next
                // polygon gets a new one.
                if (closingSegment == null) {
                    closingSegment = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
                    closingSegment.setGlue(new TwoPointsLineGlue(first, point));
                    addObject(closingSegment);
                } else {
                    getTransaction().add(new PropertyChange(closingSegment, "glue", new TwoPointsLineGlue(first, point)));
                }
            }
            IFilledPolygonObject polygon;
            List points = getPoints();
            // An existing polygon is re-glued through the transaction, while the first preview
            // creates a new polygon with its glue set directly.
            if (existingObject != null) {
                polygon = (IFilledPolygonObject) existingObject;
                getTransaction().add(new PropertyChange(polygon, "glue", new PointsGlue(points)));
            } else {
                polygon = createPolygon();
                polygon.setGlue(new PointsGlue(points));
            }
            return polygon;
        }
    }

    /**
     * Returns the point arguments in order with the cursor point appended. For arguments [A,
     * border segment, B] and cursor P it yields [A, B, P].
     */
    private List getPoints() {
        List points = new ArrayList();
        collectArguments(points);
        for (Iterator it = points.iterator(); it.hasNext();) {
            if (!(it.next() instanceof IPointObject)) {
                it.remove();
            }
        }
        points.add(getCurrentStepPreview());
        return points;
    }

    @Override
    protected String getTransactionName() {
        // Needs at least one argument, since points.get(0) is read. When the first and last
        // arguments are the same object, the last one is dropped so that vertex is named only
        // once. Non-point arguments are skipped.
        List points = new ArrayList();
        collectArguments(points);
        if (points.get(0) == points.get(points.size() - 1)) {
            points.remove(points.size() - 1);
        }
        StringBuilder builder = new StringBuilder();
        for (Iterator it = points.iterator(); it.hasNext();) {
            Object argument = it.next();
            if (argument instanceof IPointObject) {
                IPointObject po = (IPointObject) argument;
                // Each vertex is named as formatMessage names an object: its label, else its name.
                builder.append(ResourceHelper.formatMessage("undo.create.polygon.vertex", po));
            } else {
                it.remove();
            }
        }
        return ResourceHelper.formatMessage(undoDescription, builder.toString());
    }

    @Override
    public void handleAction(final ActionControllerEvent evt) {
        // A missing hint means no border; otherwise the hint is cast to Boolean.
        if (evt.getDefaultHint() == null) {
            withBorder = false;
        } else {
            withBorder = (Boolean) evt.getDefaultHint();
        }
        if (!cursorLocked) {
            if (withBorder) {
                firstStep.setCursorId("cursors.filled-polygon-w-border.firstStep");
                firstStep.setTitleId("controllers.filled-polygon-w-border.firstPoint");
                nextStep.setCursorId("cursors.filled-polygon-w-border.nextStep");
                nextStep.setTitleId("controllers.filled-polygon-w-border.nextPoint");
                nextStepAlt.setCursorId("cursors.filled-polygon-w-border.nextStep");
                nextStepAlt.setTitleId("controllers.filled-polygon-w-border.nextPoint");
                closingStep.setCursorId("cursors.filled-polygon-w-border.nextStep");
                closingStep.setTitleId("controllers.filled-polygon-w-border.nextPoint");
            } else {
                firstStep.setCursorId("cursors.filled-polygon.firstStep");
                firstStep.setTitleId("controllers.filled-polygon.firstPoint");
                nextStep.setCursorId("cursors.filled-polygon.nextStep");
                nextStep.setTitleId("controllers.filled-polygon.nextPoint");
                nextStepAlt.setCursorId("cursors.filled-polygon.nextStep");
                nextStepAlt.setTitleId("controllers.filled-polygon.nextPoint");
                closingStep.setCursorId("cursors.filled-polygon.nextStep");
                closingStep.setTitleId("controllers.filled-polygon.nextPoint");
            }
        }
        super.handleAction(evt);
    }

    @Override
    protected void postArgumentEvent(final boolean isNewArgument, final ICanvasObject source) {
        // Re-picking an object that is already an argument, once more than three levels exist,
        // ends the polygon with BREAK_EVENT. The inherited method is not called.
        if (!isNewArgument && getArgumentsDepth() > 3) {
            postEvent(BreakWrapperStep.BREAK_EVENT);
        }
    }

    @Override
    protected void reset() {
        // Clearing the segments before the inherited reset makes the next construction create a
        // fresh closing segment.
        startSegment = closingSegment = null;
        super.reset();
    }

    private IFilledPolygonObject createPolygon() {
        final ISheet sheet = getActiveSheet();
        return SheetObjects.createFilledPolygon(sheet);
    }

    @Override
    protected void selectArgument(final Object o) {
        super.selectArgument(o);
        // In interactive mode, each picked point is also added to the sheet selection.
        if (isInteractiveMode() && o instanceof IPointObject) {
            ICanvasObject el = (ICanvasObject) o;
            ISheet sheet = getSheet();
            sheet.getSelection().add(el);
        }
    }

    @Override
    protected Collection getTuples(final List l) {
        // The whole argument list becomes the only tuple, so the polygon is made from every picked
        // argument together.
        return Collections.singletonList(l.toArray(new Object[l.size()]));
    }
}
