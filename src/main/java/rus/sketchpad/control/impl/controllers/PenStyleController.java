/*
 * Changes the line type of curve-styled canvas objects, either for the whole selection at once or
 * for one object the user picks. On registration it fills the pen-styles command group with one
 * selectable action per line type, each with sample-line icons drawn by LineTypeIcon. An action
 * carrying a line type applies that type; an action without one makes each object step to the type
 * after its own. With a non-empty selection the change is applied and committed at once; otherwise
 * a single filtered pick step runs and the picked object is changed when the machine finishes.
 * Listeners on the workbook, the active sheet and its selection keep the toggles showing the line
 * type shared by the selected curves.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;

import action.SelectableAction;
import app.undo.Transaction2;
import filter.Filter;
import pick.HitCollector;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.CurveStyle;

public class PenStyleController extends AbstractFsmController implements ChangeListener, IWorkbookSheetListener {
    /**
     * Used by the pick step so only objects with a CurveStyle can be hovered and picked.
     */
    private static final LineStyleFilter lineStyleFilter = new LineStyleFilter();
    /**
     * Last mouse position seen while hovering; start() re-hit-tests it so the cursor fits as soon
     * as the step restarts, and handleAction clears it to null.
     */
    private transient Point lastPoint = null;
    private final FilteredTool selectStep = new FilteredTool("select-object",
            "controllers.circle-pen-style.step-1",
            "cursors.change-pen-style-neutral",
            lineStyleFilter) {
        @Override
        public void start() {
            super.start();
            // Hit testing runs only in interactive mode with a remembered point, searching the
            // target frame with a selector built at that point.
            if(isInteractiveMode() && lastPoint != null) {
                IFrame parent = getTargetFrame();
                HitCollector selector = createSelector(lastPoint);
                ModelHelpers.visit(parent, selector);
                List mouseObjects = selector.getResult();
                // Exactly one object under the point gives an object-specific cursor; zero or
                // several fall back to updateCursor(null).
                if(mouseObjects.size() == 1) {
                    updateCursor((ICanvasObject) mouseObjects.get(0));
                } else {
                    updateCursor(null);
                }
            }
        }

        @Override
        protected void dispatchHover(List mouseObjects, MouseEvent event, Point lastSelectionPoint) {
            super.dispatchHover(mouseObjects, event, lastSelectionPoint);
            if(mouseObjects.size() == 1) {
                updateCursor((ICanvasObject) mouseObjects.get(0));
            } else {
                updateCursor(null);
            }
            // Recorded after the parent's hover handling so the next start() tests the same spot.
            PenStyleController.this.lastPoint = event.getPoint();
        }
    };


    private CommandGroup penStylesGroup;
    /**
     * Null means cycle mode: each object moves to the line type after its current one.
     */
    private LineType selectedLineType = null;
    /**
     * Keyed by LineType; updateToggles walks it to set each action's selected state.
     */
    private Map/*<LineType,SelectableAction>*/ lineTypeActions;

    public PenStyleController() {
        super("circle-pen-style", "undo.penstyle");
        setClearSelection(false);
        setSelectArguments(false);
        setLazyTransaction(false);
        setSteps(selectStep);
        // The single pick step is also the final one: its completed event ends the machine, which
        // leads to enterState applying the change.
        addFinalTransition(selectStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void register() {
        super.register();

        IActionDispatcher a = getActionDispatcher();
        CommandManager commandManager = getApplication().getViewManager().getCommandManager();
        // Registration cannot go on without this group; its absence is reported as
        // IllegalStateException.
        if (commandManager.isGroup("pen-styles-group")) {
            penStylesGroup = commandManager.getGroup("pen-styles-group");
            lineTypeActions = createLineTypeActions(a);
        } else {
            throw new IllegalStateException("Can't work without group 'pen-styles-group'");
        }
    }

    private Map/*<LineType,SelectableAction>*/ createLineTypeActions(IActionDispatcher a) {
        // The neutral icon is read from the group's default face before reset(true) is called on
        // the group, and its size is reused for every dropdown-front face.
        Icon neutralIcon = penStylesGroup.getDefaultFace().getIcon();
        List lineTypes = LineType.getLineTypes();
        penStylesGroup.reset(true);
        Map/*<LineType,SelectableAction>*/ result = new HashMap(lineTypes.size());
        // Each line type from LineType.getLineTypes() gets one action, added to the group in list
        // order and stored in the map.
        for (Object lineTypeEntry : lineTypes) {
            LineType lineType = (LineType) lineTypeEntry;
            SelectableAction action = createLineTypeAction(a, neutralIcon, lineType);
            result.put(lineType, action);
            penStylesGroup.add(action, true);
        }
        return result;
    }

    private static SelectableAction createLineTypeAction(IActionDispatcher a, Icon neutralIcon, LineType lineType) {
        // The action is bound to this controller's id with the line type as its object, which
        // handleAction later reads as the default hint.
        SelectableAction action = SelectableAction.createWithObject(a, "circle-pen-style", lineType);
        String description = lineType.toString();
        // The default face gets an 80 by 20 sample line and the line type's text as its
        // description.
        Face dropdownFace = action.getDefaultFace(
                true);
        dropdownFace.setIcon(new LineTypeIcon(lineType, 80, 20));
        dropdownFace.setDescription(description);
        // The dropdown face extends the default face and reuses the 80 by 20 size.
        Face dropdownFrontFace = action.getFace("dropdown", true);
        dropdownFrontFace.setExtendsId(dropdownFace.getId());
        dropdownFrontFace.setIcon(new LineTypeIcon(lineType, 80, 20));
        // The dropdown-front face also extends the default face, but its sample takes the neutral
        // icon's width and height.
        Face neutralFace = action.getFace("dropdown-front", true);
        neutralFace.setExtendsId(dropdownFace.getId());
        neutralFace.setIcon(new LineTypeIcon(lineType,
                neutralIcon.getIconWidth(),
                neutralIcon.getIconHeight()));
        return action;
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        // A null hint selects cycle mode; any other hint must be a LineType or the cast fails.
        selectedLineType = (LineType) event.getDefaultHint();
        // The old hover point belongs to the previous run, so it is dropped and the cursor reset
        // before the machine starts.
        lastPoint = null;
        updateCursor(null);
        super.handleAction(event);
    }

    @Override
    protected void enterState(Object token) {
        // Only the final state applies the change, to the single picked object, then refreshes the
        // toggles because that object's style changed.
        if(isFinished()) {
            applyLineType(Collections.singletonList((ICanvasObject) getArgument(0, 0)));
            updateToggles();
        }
    }

    @Override
    protected String getTransactionName() {
        return ResourceHelper.formatVarargMessage(undoDescription, getArgument(0, 0));
    }

    @Override
    protected boolean trySelection(ActionControllerEvent event) {
        // An empty selection returns false so the interactive pick step runs instead.
        List list = getActiveSheet().getSelection().list();
        if(list.isEmpty()) return false;
        for (Object aList : list) {
            ICanvasObject i = (ICanvasObject) aList;
            // Only curve-styled objects become arguments, but the commit message below is
            // formatted over the full selection list.
            if (i.getStyle() instanceof CurveStyle)
                pushArgument(i);
        }
        // applyLineType skips non-curve objects itself, so the whole list is passed.
        applyLineType(list);
        getTransaction().commitWithDescription(ResourceHelper.formatCollectionMessage(
                undoDescription, list));
        updateToggles();
        return true;
    }

    private void applyLineType(List list) {
        Transaction2 m = getTransaction();
        for (Object aList : list) {
            ICanvasObject object = (ICanvasObject) aList;
            if (object.getStyle() instanceof CurveStyle) {
                CurveStyle style = (CurveStyle) object.getStyle();
                // In cycle mode each object advances from its own type: two curves of different
                // types each move to their own next type, not to a shared one.
                LineType nextStyle = selectedLineType == null ? style.getLineType().next() : selectedLineType;
                ModelHelpers.setProperty(m, object, "style.lineType", nextStyle);
            }
        }
    }

    /**
     * Shows the line type a click would apply: the chosen type, or in cycle mode the type after
     * the hovered curve's type; anything else gets the neutral cursor. For a chosen type whose
     * number is 3 the id is cursors.change-pen-style-3.
     */
    protected void updateCursor(ICanvasObject object) {
        String cursor;
        if (selectedLineType != null) {
            cursor = "cursors.change-pen-style-" + selectedLineType.getNumber();
        } else {
            if (object != null) {
                CanvasStyle style = object.getStyle();
                if (style instanceof CurveStyle) {
                    LineType nextStyle = ((CurveStyle) style).getLineType().next();
                    cursor = "cursors.change-pen-style-" + nextStyle.getNumber();
                } else {
                    cursor = "cursors.change-pen-style-neutral";
                }
            } else {
                cursor = "cursors.change-pen-style-neutral";
            }

        }
        getViewCanvas().setCursor(ResourceHelper.getCursor(cursor));
        // The pick step's cursor id is kept equal to the cursor just shown on the canvas.
        selectStep.setCursorId(cursor);

    }

    @Override
    public void attachQuietly(IApplicationGlobal application, IActionDispatcher ad) {
        super.attachQuietly(application, ad);
        IWorkbook workbook = getWorkbook();
        // Removing before adding keeps this listener from being registered twice when attach runs
        // again.
        workbook.removeWorkbookSheetsListener(this);
        workbook.addWorkbookSheetsListener(this);
        // The sheet already active is listened to as well (removed first, then added again).
        activeSheetChanged(workbook.getActiveSheet(), workbook.getActiveSheet());
        // Syncs the toggles with the current selection right after attaching.
        stateChanged(null);
    }

    @Override
    public void detach() {
        // The workbook listener is only removed while the controller is attached.
        if(isAttached())
            getWorkbook().removeWorkbookSheetsListener(this);
        super.detach();
    }


    /**
     * A change in the sheet list needs no toggle update; only the active sheet is listened to.
     */
    public void sheetListChanged() {
    }

    public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
        if (oldSheet != null) {
            oldSheet.getSelection().removeChangeListener(this);
            oldSheet.removeChangeListener(this);
        }
        // Sheet changes (undo, redo, property edits) can change the selected objects' styles too.
        if (newSheet != null) {
            newSheet.getSelection().addChangeListener(this);
            newSheet.addChangeListener(this);
        }
    }

    /**
     * Any selection or sheet change re-derives the toggle state.
     */
    public void stateChanged(ChangeEvent e) {
        updateToggles();
    }

    /**
     * Finds the line type common to all selected curves: the first curve sets it, equal types
     * leave it, and the first differing type sets it back to null and stops; non-curve objects are
     * ignored. Two dashed curves and one solid curve give null, so no toggle is selected.
     */
    private void updateToggles() {
        ISheet sheet = getSheet();
        ISelection selection = sheet.getSelection();
        LineType lineType = null;
        if (selection.list().size() > 0) {
            for (Object aList : selection.list()) {
                ICanvasObject object = (ICanvasObject) aList;
                CanvasStyle style = object.getStyle();
                if (style instanceof CurveStyle) {
                    LineType styleType = ((CurveStyle) style).getLineType();
                    if (!styleType.equals(lineType)) {
                        if (lineType == null) {
                            lineType = styleType;
                        } else {
                            lineType = null;
                            break;
                        }
                    }
                }
            }
        }

        // Only an action whose key equals the common type is selected; a null type deselects all
        // of them.
        for (Object entryObject : lineTypeActions.entrySet()) {
            Map.Entry e = (Map.Entry) entryObject;
            ((SelectableAction) e.getValue()).setSelected(((LineType) e.getKey()).equals(lineType));
        }
    }

    /**
     * Icon that draws one horizontal sample line in the stroke of the given line type.
     */
    private static class LineTypeIcon implements Icon {
        private final LineType lineType;
        private final int width;
        private final int height;

        public LineTypeIcon(LineType lineType, int width, int height) {
            this.lineType = lineType;
            this.width = width;
            this.height = height;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g;
            Stroke oldStroke = RenderUtils.applyStroke(lineType, g2);
            float baseliney = getIconHeight() / 2.0f;
            Color oldColor = g2.getColor();
            g2.setColor(Color.BLACK);
            // The clip is inset 4 pixels on each side, so for width 80 the line shows over 72
            // pixels; the line runs the full width at half the height, y + 10 for height 20.
            Shape oldClip = RenderUtils.intersectClip(g2,
                    new Rectangle2D.Float(x + 4, y, getIconWidth() - 8, getIconHeight()));
            try {
                g2.draw(new Line2D.Float(x, y + baseliney, x + getIconWidth(), y + baseliney));
            } finally {
                g2.setStroke(oldStroke);
                g2.setColor(oldColor);
                g2.setClip(oldClip);
            }
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }
    }

    private static class LineStyleFilter implements Filter {
        public boolean evaluate(ICanvasObject object) {
            return object.getStyle() instanceof CurveStyle;
        }
    }
}
