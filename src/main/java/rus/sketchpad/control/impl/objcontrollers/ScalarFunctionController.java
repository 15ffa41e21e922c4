/*
 * Places a function component on the sheet. The user drags a rectangle, then edits the function
 * through either a properties step or, when enableEditorMode is set, an inline expression editor.
 * When enterState is called with the edit step as fromState, it creates the component, adds it to
 * the target frame, places it within the rectangle and hands it to both edit steps. Once finished,
 * the edit step's arguments tell whether a script source was submitted and whether to keep going;
 * a flag other than TRUE resets and cancels. ExpressionEditStep turns the inline editor's
 * callbacks into arguments and completion events.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import adapters.BorderAdapter;
import adapters.TextStyleAdapter;
import filter.AndFilter;
import filter.Filter;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.editors.richeditor.ExpressionInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.gui.dialogs.objects.BaseFunctionFormatter;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

public class ScalarFunctionController extends AbstractFsmController {
  private final RectangleSelectStep rectSelectStep = new RectangleSelectStep("select-rect", "controllers.function", "cursors.function");
  private final EditPropertiesStep functionStep = new EditPropertiesStep("edit-function", null, null);
  private final ExpressionEditStep editFunctionStep = new ExpressionEditStep("edit-function", null, null);
  /**
   * The second step is chosen by enableEditorMode, but both edit steps are kept so that enterState
   * can give each the new object.
   */
  private final IInteractiveStep currentStep2;
  private final boolean twoVariables;

  /**
   * Component created in the current run; the editor callback also reads its variable name.
   */
  private AbstractFunctionComponent scalarFunction;


  public ScalarFunctionController(boolean twoVariables, boolean enableEditorMode) {
    super(twoVariables ? "component-scalar-function2" : "component-scalar-function", "undo.add.description");

    this.twoVariables = twoVariables;

    // Two-variable mode only changes the rectangle step's cursor and title; the step order stays
    // the same.
    if(twoVariables) {
      rectSelectStep.setCursorId("cursors.function2");
      rectSelectStep.setTitleId("controllers.function2");
    }
    currentStep2 = enableEditorMode ? editFunctionStep : functionStep;
    setSteps(rectSelectStep, currentStep2);

    addTransition(rectSelectStep, AbstractStep.COMPLETED_EVENT, currentStep2);
    addFinalTransition(currentStep2, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object fromState) {
    // prepare current step
    if(fromState == currentStep2) {
      // Index 0 of the rectangle step's arguments is the dragged Rectangle.
      Rectangle r = (Rectangle)getArgument(0, 0);
      ISheet sheet = getActiveSheet();
      ViewCanvas viewCanvas = getViewCanvas();

      scalarFunction = SheetObjects.createScalarFunction(sheet,
                                                         twoVariables ?
                                                         SheetObjects.TWO_VARIABLE :
                                                         SheetObjects.SINGLE_VARIABLE);
      addObject(scalarFunction, getTargetFrame());
      pushArgument(scalarFunction);
      // Positions the new component within the dragged rectangle by template, then refreshes its
      // view.
      SheetObjects.positionByTemplate(viewCanvas, sheet, scalarFunction, r);
      viewCanvas.updateView(scalarFunction);
      // Only one of the two steps is in use, but both receive the object.
      editFunctionStep.setObject(scalarFunction);
      functionStep.setObject(scalarFunction);
    }

    if(isFinished()) {
      // Example: a submit pushes [TRUE, source], so the source is applied. A reset pushes only
      // [FALSE]. Non-interactive mode pushes only [TRUE], so the object is kept with no new
      // source.
      Boolean enterNew = (Boolean)getArgument(1, 0);
      if(getArguments(1).size() > 1) {
        ScriptSource source = (ScriptSource)getArgument(1, 1);
        scalarFunction.setSource(source);
      }
      // A FALSE or missing flag drops the run: reset() is called, then cancel().
      if(!Boolean.TRUE.equals(enterNew)) {
        reset();
        cancel();
      }
    }
  }

  @Override
  protected String getTransactionName() {
    // The undo entry is named after index 1 of the rectangle step's arguments, the entry that
    // follows the Rectangle.
    return ResourceHelper.formatVarargMessage(undoDescription, getArgument(0, 1));
  }

  /**
   * Step that opens an ExpressionInlineEditor over the component. Its callbacks push a keep flag,
   * and possibly a source, and then post COMPLETED_EVENT.
   */
  public class ExpressionEditStep extends AbstractStep implements InlineEditorCallback {
    private ExpressionInlineEditor editor;
    private AbstractFunctionComponent function;

    public ExpressionEditStep(final String id, final String titleId, final String cursorId) {
      super(id, titleId, cursorId);
    }

    public AbstractFunctionComponent getObject() {
      return function;
    }

    public void setObject(final AbstractFunctionComponent function) {
      this.function = function;
    }

    /**
     * Called when the step just becomes active.
     */
    @Override
    public void start() {
      super.start();

      // The editor's object filter combines CanvasObjectFilter for the function with a check that
      // passes in editor mode or when the object's restriction is editable or selectable. The
      // formatter offers x, or x and y in two-variable mode.
      if(isInteractiveMode()) {
        final IApplicationGlobal application = getApplication();
        editor = ExpressionInlineEditor.create(new BorderAdapter(((ComponentResizeController)function.getController()).getComponentBorder()),
                                               new TextStyleAdapter((ComponentStyle)function.getStyle()),
                                               new AndFilter(new CanvasObjectFilter(function), new Filter() {
                                                    public boolean evaluate(ICanvasObject object) {
                                                      final CanvasView restriction = object.getModelRestriction();
                                                      return application.getModeSettings().isEditorMode() || restriction.isEditable() || restriction.isSelectable();
                                                    }
                                                  }),
                                               getViewCanvas(),
                                               application, this,
                                               new BaseFunctionFormatter() {
                                                 @Override
                                                 protected List getVariables() {
                                                   return twoVariables ? Arrays.asList(new String[] { "x", "y" }) : Collections.singletonList("x");
                                                 }
                                               });
        editor.setDispatchLastEvent(true);
      } else {
        // not interactive: complete the step as if the editor was submitted
        pushArgument(Boolean.TRUE);
        postEvent(COMPLETED_EVENT);
      }
    }


    /**
     * Ignored objects need no action in this step.
     */
    public void ignoreObject(final ICanvasObject object) {
    }

    public void editorCreated(final JComponent component) {
      // The cast assumes the editor component is a CalculatorPanel. The variable name comes from
      // the outer scalarFunction, which enterState also passed to setObject.
      final CalculatorPanel panel = (CalculatorPanel)component;
      panel.setScriptingContext(function.getScriptingContext());
      panel.setVariableName(scalarFunction.getVariableName());
      panel.setNamesResolver(new ObjectReferences(ScalarFunctionController.this.getActiveSheet(), false));
      panel.setValidatingMode(false);
      panel.setComputableMode(true);
      panel.setSource(function.getSource());
    }

    /**
     * TRUE is pushed before the source to match the order the finished branch reads. The queued
     * completion is processed at once rather than left waiting.
     */
    public void submitted(final Object source) {
      pushArgument(Boolean.TRUE);
      pushArgument(source);
      postEvent(COMPLETED_EVENT);
      getController().processQueuedEvents();
    }

    /**
     * Only FALSE is pushed, so the finished branch resets and cancels.
     */
    public void resetted() {
      pushArgument(Boolean.FALSE);
      postEvent(COMPLETED_EVENT);
      getController().processQueuedEvents();
    }

    public InlineEditorCallback.Result dispatchEvent(final MouseEvent event) {
      // Any mouse press submits the editor; every other mouse event is ignored.
      if(event.getID() == MouseEvent.MOUSE_PRESSED) {
        return InlineEditorCallback.Result.SUBMIT;
      } else {
        return InlineEditorCallback.Result.IGNORE;
      }
    }

    public InlineEditorCallback.Result dispatchEvent(final KeyEvent event) {
      // Ctrl+Enter submits only when Ctrl is the sole modifier, because getModifiers must equal
      // CTRL_MASK exactly. Escape resets whatever the modifiers; every other key, including plain
      // Enter, is ignored.
      if(KeyEvent.VK_ENTER == event.getKeyCode() && InputEvent.CTRL_MASK == event.getModifiers()) {
        return InlineEditorCallback.Result.SUBMIT;
      } else if(KeyEvent.VK_ESCAPE == event.getKeyCode()) {
        return InlineEditorCallback.Result.RESET;
      } else {
        return InlineEditorCallback.Result.IGNORE;
      }
    }
  }

}
