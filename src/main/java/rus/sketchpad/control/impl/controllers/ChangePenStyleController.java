/*
 * Sets or cycles the line type of curve objects, either for the whole current selection at once or
 * for objects picked one by one with the mouse. One select step, limited to curve-styled objects,
 * drives the state machine. When it completes, afterStateChanged or trySelection hands the chosen
 * objects to changePenStyle, which records one property change per object in the controller's
 * transaction. The hint read in execute fixes the target line type; without a hint each object
 * advances to the type after its current one. The cursor follows the hovered object's line type,
 * and lastMousePoint lets a restarted step restore it without a mouse move.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.commands.SelectableActionCommand;
import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.steps.SelectObjectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.undo.ITransaction;
import rus.sketchpad.helpers.undo.SetPropertyCommand;
import rus.sketchpad.helpers.visitors.CollectAllInSpotVisitor;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.IStyle;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.styles.CurveStyle;

/**
 * Implements "Change style" controller<br>
 */
public class ChangePenStyleController extends BaseFSMController {
    public static final String TYPE_ID = "circle-pen-style";
    public static final String PEN_TYPES_GROUP_ID = "pen-styles-group";

    /**
     * Shared and stateless, so every instance of the select step offers only objects whose style
     * is a CurveStyle.
     */
    private static final CurveObjectFilter curveFilter = new CurveObjectFilter();

    /* Controller parts */

    transient Point lastMousePoint = null;
    /**
     * This anonymous subclass keeps the cursor in step with the single object under the mouse;
     * when zero or several objects are hit, it falls back to the neutral cursor.
     */
    private final SelectObjectStep selectStep = new SelectObjectStep("select-object",
            "controllers.circle-pen-style.step-1", "cursors.change-pen-style-neutral",
            curveFilter) {
        @Override
        public void start() {
            super.start();

            // TODO Is it possible to avoid duplication?
            if (isInteractiveMode() && lastMousePoint != null) {
                // On restart, the last known mouse position is tested again against the frame so
                // the cursor shows what is already under the pointer; this is skipped after
                // execute clears lastMousePoint.
                IFrame frame = getTargetFrame();
                ISpace space = frame.getSpace();

                CollectAllInSpotVisitor vr = createAllVisitor(lastMousePoint, space);
                ModelHelpers.visit(frame, vr);
                List filtered = vr.getResult();
                if (filtered.size() == 1) {
                    setAppropriateCursor((ICanvasObject) filtered.get(0));
                } else {
                    setAppropriateCursor(null);
                }
            }
        }

        protected void processRollovers(List filtered, MouseEvent e, Vector2D logicalPoint) {
            super.processRollovers(filtered, e, logicalPoint);
            if (filtered.size() == 1) {
                setAppropriateCursor((ICanvasObject) filtered.get(0));
            } else {
                setAppropriateCursor(null);
            }
            // Recorded after the rollover handling so that start can repeat the hit test later.
            lastMousePoint = e.getPoint();
        }
    };

    private CommandGroup stylesGroup;

    /**
     * Line type taken from the triggering event's hint; null means each object moves to its next
     * line type.
     */
    private LineType hintLineType = null;

    /* Real controller */

    public ChangePenStyleController() {
        super(TYPE_ID, "undo.penstyle.single");
        setupSteps(selectStep);
        // Reaching COMPLETED in the select step finishes the controller.
        addFinalTransition(selectStep, AbstractFSMStep.COMPLETED);
    }

    protected void initializeActionCommand() {
        super.initializeActionCommand();

        final IActionDispatcher ad = getActionDispatcher();
        CommandManager manager = getApplication().getViewManager().getCommandManager();
        // The group must already be registered with the command manager; without it the controller
        // fails at once with IllegalStateException.
        if (manager.isGroup(PEN_TYPES_GROUP_ID)) {
            stylesGroup = manager.getGroup(PEN_TYPES_GROUP_ID);
            fillStylesGroup(ad);
        } else {
            throw new IllegalStateException("Can't work without group '" + PEN_TYPES_GROUP_ID + "'");
        }
    }

    private List fillStylesGroup(IActionDispatcher ad) {
        // Read before the reset so that the dropdown-front icons can copy the size of the group's
        // default icon.
        Icon dependentFaceIcon = stylesGroup.getDefaultFace().getIcon();
        List lineTypes = LineType.getLineTypes();
        // One command per line type is added afterwards, in the order LineType.getLineTypes
        // returns them.
        stylesGroup.reset(true);

        List commands = new ArrayList(lineTypes.size());
        for (Object type : lineTypes) {
            ActionCommand actionCommand = createStyleCommand(ad, dependentFaceIcon, (LineType) type);
            commands.add(actionCommand);
            stylesGroup.add(actionCommand, true);
        }

        return commands;
    }

    private static ActionCommand createStyleCommand(IActionDispatcher ad, Icon dependentFaceIcon, LineType type) {
        // Each command carries its LineType as the hint, which execute later reads back into
        // hintLineType.
        ActionCommand command = SelectableActionCommand.createAnonymousCommand(ad, TYPE_ID, type);
        String faceDescr = type.toString();

        Face defaultFace = command.getDefaultFace(true);
        // The default and dropdown faces use an 80 by 20 swatch, while the dropdown-front face
        // copies the group icon's dimensions.
        defaultFace.setIcon(new PenStyleIcon(type, 80, 20));
        defaultFace.setDescription(faceDescr);

        Face dropdownFace = command.getFace("dropdown", true);
        // Linked to the default face by its id.
        dropdownFace.setExtendsId(defaultFace.getId());
        dropdownFace.setIcon(new PenStyleIcon(type, 80, 20));

        Face dropdownFrontFace = command.getFace("dropdown-front", true);
        dropdownFrontFace.setExtendsId(defaultFace.getId());
        dropdownFrontFace.setIcon(new PenStyleIcon(type, dependentFaceIcon.getIconWidth(), dependentFaceIcon.getIconHeight()));

        return command;
    }

    public void execute(ActionControllerEvent e) {
        // The cast requires the hint to be a LineType or null; null selects cycle mode in
        // changePenStyle.
        hintLineType = (LineType) e.getDefaultHint();
        // Cleared so that the select step's start does not reuse a point from an earlier run.
        lastMousePoint = null;
        super.execute(e);
    }

    protected void afterStateChanged(Object state) {
        if (isFinished()) {
            // Acts only once the state machine has finished, applying the style to the first
            // argument of step 0.
            changePenStyle(Collections.singletonList((ICanvasObject) getArgument(0, 0)));
        }
    }

    protected String getConstructionDescription() {
        // Only canvas objects from step 0 are kept for the undo label; for example, two selected
        // curves give an "undo.penstyle" text formatted with both.
        List objs = new ArrayList();

        for (Object passedObject : getArguments(0)) {
            if (passedObject instanceof ICanvasObject) {
                objs.add(passedObject);
            }
        }
        return SketchpadResources.formatUndo("undo.penstyle", objs);
    }

    protected boolean trySelection(ActionControllerEvent e) {
        final ISheet sheet = getActiveSheet();
        List selected = sheet.getSelection().list();

        // An empty selection returns false, so this path changes nothing.
        if (selected.isEmpty()) {
            return false;
        }

        // push all to arguments
        List curves = new ArrayList();
        for (Object object : selected) {
            // Only curve-styled objects are pushed as arguments and changed; if the selection
            // holds no curves, false is returned as well.
            if (((ICanvasObject) object).getStyle() instanceof CurveStyle) {
                pushArgument((ICanvasObject) object);
                curves.add(object);
            }
        }

        if (curves.isEmpty()) {
            return false;
        }

        // All selected curves change at once, and the state is then forced to COMPLETED.
        changePenStyle(curves);
        changeState(AbstractFSMStep.COMPLETED);
        return true;
    }

    protected void complete(ICanvasObject[] obj, Vector2D[] points) {
        ICanvasObject object = obj[0];
        // Only the first picked object changes; the cursor is refreshed afterwards so it reflects
        // that object's line type.
        changePenStyle(Collections.singletonList(object));
        setAppropriateCursor(object);
    }

    private void changePenStyle(List objs) {
        ITransaction tx = getTransaction();

        for (Object constructedObject1 : objs) {
            ICanvasObject constructedObject = (ICanvasObject) constructedObject1;
            CurveStyle curveStyle = (CurveStyle) constructedObject.getStyle();
            LineType newStyle;
            // Example: with no hint, a curve of type A becomes A.next(); with a hint, every object
            // gets that same type whatever its current one.
            if (hintLineType == null) {
                newStyle = curveStyle.getLineType().next();
            } else {
                newStyle = hintLineType;
            }
            // Each object gets its own SetPropertyCommand on the "style.lineType" path inside the
            // shared transaction.
            tx.doCommand(new SetPropertyCommand(constructedObject, "style.lineType", newStyle));
        }
    }

    protected void setAppropriateCursor(ICanvasObject object) {
        if (object != null) {
            IStyle style = object.getStyle();
            if (style instanceof CurveStyle) {
                LineType type = ((CurveStyle) style).getLineType();
                // The cursor name is built from the type number, so number 2 gives
                // "cursors.change-pen-style-2"; storing it on the step keeps the step's cursor the
                // same.
                String cursorHandle = "cursors.change-pen-style-" + type.getNumber();
                getViewCanvas().setCursor(SketchpadResources.getCursorByName(cursorHandle));
                selectStep.setCursorId(cursorHandle);
                return;
            }
        }

        // A null or non-curve object resets both the canvas and the step to the neutral cursor.
        getViewCanvas().setCursor(SketchpadResources.getCursorByName("cursors.change-pen-style-neutral"));
        selectStep.setCursorId("cursors.change-pen-style-neutral");
    }
}
