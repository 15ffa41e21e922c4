/*
 * Changes the point type in the style of point objects, either to a type picked from the
 * "point-styles-group" command group or, when no type was picked, to the type after each point's
 * current one. A one-step state machine waits for a click on a point object, and reaching the
 * finished state applies the type to the first argument. When the sheet's selection already holds
 * objects, trySelection applies the type to every point in it at once and commits the transaction.
 * The cursor follows the chosen type and the point under the mouse. The selected mark on the
 * group's actions is recomputed whenever the active sheet, its contents or its selection change.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;

import action.SelectableAction;
import pick.HitCollector;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.BorderedIcon;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.styles.PointStyle;
import app.undo.Transaction2;

public class CirclePointStyleController
        extends AbstractFsmController
        implements ChangeListener, IWorkbookSheetListener
{
    /**
     * Last mouse position recorded while hovering, so start() can hit-test again without a new
     * mouse move; handleAction clears it so a new action never reuses a stale position.
     */
    private transient Point lastMousePoint = null;

    /**
     * The only step of the state machine: it accepts only IPointObject hits and begins with the
     * neutral cursor.
     */
    private final FilteredTool selectStep = new FilteredTool("select-object",
            "controllers.circle-point-style.step-1",
            "cursors.change-point-style-neutral",
            IPointObject.class)
    {
        @Override
        public void start()
        {
            super.start();
            // Hit-testing again only happens in interactive mode after a hover has recorded a
            // position, so the cursor at once shows the type a click would give.
            if (isInteractiveMode() && lastMousePoint != null)
            {
                final IFrame targetFrame = getTargetFrame();
                final HitCollector collector = createSelector(lastMousePoint);
                ModelHelpers.visit(targetFrame, collector);
                final List list = collector.getResult();
                // Exactly one hit shows that object's cursor; no hit or several overlapping hits
                // show the neutral one.
                if (list.size() == 1)
                {
                    updateCursor((ICanvasObject) list.get(0));
                }
                else
                {
                    updateCursor(null);
                }
            }
        }

        @Override
        protected void dispatchHover(List selection, MouseEvent event, Point start)
        {
            super.dispatchHover(selection, event, start);
            if (selection.size() == 1)
            {
                updateCursor((ICanvasObject) selection.get(0));
            }
            else
            {
                updateCursor(null);
            }

            // Stored after the cursor update so the next start() can repeat the same hit-test.
            lastMousePoint = event.getPoint();
        }
    };


    private CommandGroup pointStylesGroup;

    /**
     * Null means cycle mode, where each point moves to the type after its own; otherwise every
     * changed point gets this type. handleAction sets it from the event's default hint.
     */
    private PointType currentPointType = null;

    /**
     * Maps each PointType to the SelectableAction made for it; refreshFaceSelection walks it to
     * mark the action matching the selection.
     */
    private Map faceByPointType;

    public CirclePointStyleController()
    {
        super("circle-point-style", "undo.pointstyle", true);
        setClearSelection(false);
        setSelectArguments(false);
        setLazyTransaction(false);

        // A single step whose COMPLETED_EVENT leads to the final state, where enterState applies
        // the type.
        setSteps(selectStep);
        addFinalTransition(selectStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void register()
    {
        super.register();
        final IActionDispatcher dispatcher = getActionDispatcher();

        final CommandManager commandManager = getApplication().getViewManager().getCommandManager();
        // Without this group there is nowhere to put the style actions, so registration fails with
        // an IllegalStateException instead of continuing half set up.
        if (commandManager.isGroup("point-styles-group"))
        {
            pointStylesGroup = commandManager.getGroup("point-styles-group");

            faceByPointType = createPointStyleFaces(dispatcher);
        }
        else
        {
            throw new IllegalStateException("Can't work without group 'point-styles-group'");
        }
    }

    private Map createPointStyleFaces(final IActionDispatcher dispatcher)
    {
        // The group's default icon is read before the group is reset, and its height later sizes
        // the front face of every action.
        final Icon styleChangeDefault = pointStylesGroup.getDefaultFace().getIcon();

        final List styles = PointType.getPointTypes();
        pointStylesGroup.reset(true);

        final Map faces = new HashMap(styles.size());

        // One action per type, in the order of PointType.getPointTypes(), each put both in the map
        // and in the group.
        for (final Iterator p = styles.iterator(); p.hasNext();)
        {
            PointType pointType = (PointType) p.next();
            final SelectableAction action = createPointStyleAction(dispatcher, styleChangeDefault, pointType);
            faces.put(pointType, action);
            pointStylesGroup.add(action, true);
        }
        return faces;
    }

    private static SelectableAction createPointStyleAction(final IActionDispatcher dispatcher,
                                                           final Icon styleChangeDefault,
                                                           PointType pointType)
    {
        // Each action carries its PointType as its object, under the same id this controller
        // passes to its base class.
        final SelectableAction action = SelectableAction.createWithObject(dispatcher,
                "circle-point-style",
                pointType);
        final String nextStyleTooltip = pointType.toString();

        final Face actionFace = action.getDefaultFace(true);
        final Icon pointIcon = pointType.getIcon();
        // Pads the point icon toward a 20-pixel height: an icon 12 high gets a border of 4;
        // integer division means an icon 13 high gets 3.
        final int bWidth = (20 - pointIcon.getIconHeight()) / 2;
        final BorderedIcon icon = new BorderedIcon(pointIcon, bWidth);
        actionFace.setIcon(icon);
        actionFace.setDescription(nextStyleTooltip);

        {
            // the dropdown face shares the default face icon
            final Face toolbarFace = action.getFace("dropdown", true);
            toolbarFace.setExtendsId(actionFace.getId());
            toolbarFace.setIcon(icon);
        }

        {
            // the front face pads the point icon to the height of the group icon
            final int frontWidth = (styleChangeDefault.getIconHeight() - pointIcon.getIconHeight()) / 2;
            final Face frontFace = action.getFace("dropdown-front", true);
            frontFace.setExtendsId(actionFace.getId());
            frontFace.setIcon(new BorderedIcon(pointIcon, frontWidth));
        }
        return action;
    }

    @Override
    public void handleAction(final ActionControllerEvent event)
    {
        // A null hint puts the controller in cycle mode. The mouse position and cursor are reset
        // before the base class handles the event, so the new mode starts from a neutral cursor.
        currentPointType = (PointType) event.getDefaultHint();
        lastMousePoint = null;
        updateCursor(null);
        super.handleAction(event);
    }

    @Override
    protected void enterState(final Object state)
    {
        // Only the finished state applies a change, and only to the clicked point, argument (0,
        // 0), wrapped in a one-element list.
        if (isFinished())
        {
            applyPointType(Collections.singletonList((ICanvasObject) getArgument(0, 0)));
        }
    }

    @Override
    protected String getTransactionName()
    {
        // The undo name is undoDescription formatted with the clicked object.
        return ResourceHelper.formatVarargMessage(undoDescription, getArgument(0, 0));
    }

    @Override
    protected boolean trySelection(final ActionControllerEvent event)
    {
        final List selection = getActiveSheet().getSelection().list();
        // With nothing selected, false is returned and nothing changes.
        if (selection.isEmpty())
        {
            return false;
        }

        // Only point objects become arguments; other selected objects are skipped here and in
        // applyPointType.
        for (final Iterator it = selection.iterator(); it.hasNext();)
        {
            final ICanvasObject object = (ICanvasObject) it.next();
            if (object instanceof IPointObject)
            {
                pushArgument(object);
            }
        }

        applyPointType(selection);
        // Committed here as one undo step, as PenStyleController does; only naming it left the
        // change outside the undo history.
        getTransaction().commitWithDescription(ResourceHelper.formatCollectionMessage(undoDescription, selection));
        // The selected points now have new types, so the marked action is recomputed at once.
        refreshFaceSelection();
        return true;
    }

    /**
     * For each IPointObject the new type is either currentPointType or, in cycle mode, next() of
     * the point's own type, so two points of different types each advance from their own. The
     * change is made through ModelHelpers.setProperty on "style.pointType" inside the controller's
     * transaction. Each point's style must be a PointStyle, or the cast fails.
     */
    private void applyPointType(final List selection)
    {
        final Transaction2 transaction = getTransaction();
        for (final Iterator it = selection.iterator(); it.hasNext();)
        {
            final ICanvasObject object = (ICanvasObject) it.next();
            if (object instanceof IPointObject)
            {
                PointStyle currentStyle = (PointStyle) ((IPointObject) object).getStyle();
                PointType pointType;
                if (currentPointType == null)
                {
                    pointType = currentStyle.getPointType().next();
                }
                else
                {
                    pointType = currentPointType;
                }
                ModelHelpers.setProperty(transaction, object, "style.pointType", pointType);
            }
        }
    }

    /**
     * The cursor id ends in a type's number: the chosen type, or in cycle mode the type after the
     * hovered object's. For example, a chosen type with number 3 gives
     * "cursors.change-point-style-3"; with no object or a non-point style the id is
     * "cursors.change-point-style-neutral".
     */
    protected void updateCursor(final ICanvasObject object)
    {
        final String cursorId;
        if (currentPointType != null)
        {
            cursorId = "cursors.change-point-style-" + currentPointType.getNumber();
        }
        else
        {
            if (object != null)
            {
                final CanvasStyle style = object.getStyle();
                if (style instanceof PointStyle)
                {
                    final PointStyle pointStyle = (PointStyle) style;
                    final PointType pointType = pointStyle.getPointType().  next();
                    cursorId = "cursors.change-point-style-" + pointType.getNumber();
                }
                else
                {
                    cursorId = "cursors.change-point-style-neutral";
                }
            }
            else
            {
                cursorId = "cursors.change-point-style-neutral";
            }
        }
        getViewCanvas().setCursor(ResourceHelper.getCursor(cursorId));
        // The id is also given to the step, so the step shows the same cursor when it starts
        // again.
        selectStep.setCursorId(cursorId);
    }

    @Override
    public void attachQuietly(final IApplicationGlobal global, final IActionDispatcher dispatcher)
    {
        super.attachQuietly(global, dispatcher);
        final IWorkbook workbook = getWorkbook();
        // Removing before adding keeps a repeated attach from registering this listener twice.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        // The sheet already active is listened to as well (removed first, then added again).
        activeSheetChanged(workbook.getActiveSheet(), workbook.getActiveSheet());
        // Marks the action matching the current selection right away, without waiting for a change
        // event.
        stateChanged(null);
    }

    @Override
    public void detach()
    {
        if (isAttached())
        {
            getWorkbook().removeWorkbookSheetsListener(this);
        }
        super.detach();
    }

    public void sheetListChanged()
    {
        // do nothing
    }

    public void activeSheetChanged(final ISheet oldSheet, final ISheet newSheet)
    {
        if (oldSheet != null)
        {
            oldSheet.getSelection().removeChangeListener(this);
            oldSheet.removeChangeListener(this);
        }
        // Sheet changes (undo, redo, property edits) can change the selected points' types too.
        if (newSheet != null)
        {
            newSheet.getSelection().addChangeListener(this);
            newSheet.addChangeListener(this);
        }
    }

    public void stateChanged(final ChangeEvent e)
    {
        refreshFaceSelection();
    }

    /**
     * Finds the one type shared by every PointStyle object in the selection, ignoring objects with
     * other styles. For example, two points of type A and a line mark A; types A and B mark
     * nothing; an empty selection marks nothing.
     */
    private void refreshFaceSelection()
    {
        final ISelection selection = getSheet().getSelection();
        PointType selectedType = null;
        boolean noType = false;

        if (selection.list().size() > 0)
        {
            for (Iterator it = selection.list().iterator(); it.hasNext();)
            {
                final ICanvasObject object = (ICanvasObject) it.next();
                final CanvasStyle style = object.getStyle();
                if (style instanceof PointStyle)
                {
                    final PointType pointType = ((PointStyle) style).getPointType();
                    // On the first point selectedType is still null, and equals(null) is false, so
                    // the next branch takes that point's type.
                    if (pointType.equals(selectedType))
                    {
                        // no changes
                    }
                    else if (selectedType == null)
                    {
                        selectedType = pointType;
                    }
                    else
                    {
                        // The first differing type is enough to know no single type applies, so
                        // the scan stops.
                        noType = true;
                        break;
                    }
                }
            }
        }

        if (noType)
        {
            selectedType = null;
        }

        for (final Iterator e = faceByPointType.entrySet().iterator(); e.hasNext();)
        {
            final Map.Entry entry = (Map.Entry) e.next();
            final SelectableAction action = (SelectableAction) entry.getValue();
            // Every action is set, so the action that was marked before is cleared when the type
            // changes or becomes mixed.
            action.setSelected(((PointType) entry.getKey()).equals(selectedType));
        }
    }
}
