/*
 * Handles the text tool in one of two ways: the user either drags a rectangle to place a new text
 * box, or picks a labelable object or an existing label, and then edits the text inline. A
 * StepGroup holds both selection steps and turns whichever one completes into its own event, which
 * routes to the matching inline editor step. enterState prepares the target object and pushes it
 * with a type tag. When the machine finishes, the editor's submitted flag and value decide whether
 * to cancel, stop, or record a text or label change in the transaction. trySelection is a shortcut
 * that toggles label visibility for the current selection without interaction, and undoTitle
 * carries the undo wording chosen along the way.
 */
package rus.sketchpad.control.impl.objcontrollers;

import adapters.BorderAdapter;

import adapters.TextStyleAdapter;

import app.undo.PropertyChange;

import app.undo.Transaction2;

import filter.Filter;

import labels.Label;

import labels.LabelComponentFactory;

import richtext.RichText;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.control.impl.fsm.steps.StepGroup;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.InlineLabelEditor;
import rus.sketchpad.gui.components.editors.AbstractTextInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * @noinspection OverlyCoupledClass
 */
public class TextComponentController extends AbstractFsmController {

  /**
   * These events are raised by the StepGroup, not by the steps themselves, and select which editor
   * step follows.
   */
  private static final FsmEvent rectChosenState = new FsmEvent("RECT_CHOOSEN");
  private static final FsmEvent labelableChosenState = new FsmEvent("LABELABLE_CHOOSEN");

  private final FilteredTool selectLabelableStep = new FilteredTool(
      "select-labeable", "controllers.label.Object", "cursors.label",
      new LabelableFilter());

  private final RectangleSelectStep selectRectangleStep = new RectangleSelectStep(
      "select-rectangle", "controllers.text", "cursors.text");

  private final TextInlineEditor inlineTextStep = new TextInlineEditor(
      "edit-text-inline", null, null);

  private final LabelInlineEditor inlineLabelStep = new LabelInlineEditor(
      "edit-label-inline", null, null);


  /**
   * Set while entering a state or while toggling a label, and returned as the transaction name.
   */
  private transient String undoTitle;

  public TextComponentController() {
    super("component-text", "undo.create.text", true);

    setClearSelection(false);

    StepGroup comp = new StepGroup("rect-or-labelable", null, null,
        selectLabelableStep, selectRectangleStep);

    comp.addTransition(selectLabelableStep, AbstractStep.COMPLETED_EVENT, labelableChosenState);
    comp.addTransition(selectRectangleStep, AbstractStep.COMPLETED_EVENT, rectChosenState);

    setSteps(comp, inlineTextStep, inlineLabelStep);

    addTransition(comp, rectChosenState, inlineTextStep);
    addTransition(comp, labelableChosenState, inlineLabelStep);

    addFinalTransition(inlineTextStep, AbstractStep.COMPLETED_EVENT);
    addFinalTransition(inlineLabelStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object newState) {
    if (newState == inlineTextStep) {
      // The dragged rectangle from the rectangle step is the template that positionByTemplate uses
      // to place the new text object.
      Rectangle rect = (Rectangle)getArgument(0, 0);

      ISheet sheet = getActiveSheet();
      TextObject textObject = SheetObjects.createText(sheet);
      ComponentStyle style = (ComponentStyle)textObject.getStyle();
      textObject.setGlue(new EmptyComponentGlue());
      textObject.setOrigin(Vector2D.ZERO);

      style.setBounds(0, 0);
      style.setTextMode(textObject.getText().getMode());
      pushArgument(textObject);
      // This tag, pushed after the object, is how the finished state tells text edits from label
      // edits. It is compared by reference with the literal "label" further down.
      pushArgument("text");

      SheetObjects.positionByTemplate(getViewCanvas(), sheet, textObject, rect);
      inlineTextStep.setObject(textObject);
      undoTitle = ResourceHelper.formatMessage(undoDescription, textObject);
    }

    if (newState == inlineLabelStep) {
      Object obj = getArgument(0, 0);
      ILabelObject label;

      if (obj instanceof ILabelObject) {
        label = (Label)obj;
      } else {
        Vector2D snappedAt = null;
        // The snap position is optional; when it is absent the label is stuck with a null
        // position.
        if (hasArgument(0, 1)) {
          snappedAt = (Vector2D)getArgument(0, 1);
        }
        label = showLabel((ILabelable)obj, snappedAt);
      }

      pushArgument(label);
      pushArgument("label");

      // The inline editor opens only for a visible label, and for a label shown here only while
      // the controller is not pinned. Otherwise the editor step gets null and completes at once
      // with a true flag.
      if (label.getVisibility().isVisible() && (obj instanceof ILabelObject || !dispatcher.isActiveControllerPinned())) {
        inlineLabelStep.setObject(label);
      } else {
        inlineLabelStep.setObject(null);
      }
    }

    if (isFinished()) {
      // The type tag is the last argument of the first step, pushed earlier in enterState.
      Object type = getArgument(0, getArguments(0).size() - 1);

      // The editor step pushes its submitted flag first and, only when the editor submits, the new
      // value second.
      boolean submitted = (Boolean)getArgument(1, 0);

      // On a reset from the editor, the controller is reset and cancelled without recording a text
      // change.
      if (!submitted) {
        reset();
        cancel();
        return;
      }

      // actual change of the text
      if (getArguments(1).size() > 1) {
        RichText value = (RichText)getArgument(1, 1);
        // A null or empty value records no text change and only resets the controller.
        if (value == null || value.isEmpty()) {
          reset();
          return;
        }
        if (type == "label") {
          // For labels, the new text is set as the label property of the label's parent, not of
          // the label object itself.
          getTransaction().addChange(new PropertyChange(inlineLabelStep.getObject().getParent(), "label", value));
        } else {
          TextObject textObject = inlineTextStep.getObject();
          getTransaction().addChange(new PropertyChange(textObject, "text", value));
        }
      }
    }
  }

  @Override
  protected String getTransactionName() {
    return undoTitle;
  }

  @Override
  protected String formatGroupDescription(int count) {
    return ResourceHelper.formatMessage("undo.show.label.group", count);
  }

  /**
   * In interactive mode, picking a labelable toggles its label between VISIBLE and SUPERHIDDEN.
   * Otherwise the label is set VISIBLE. The undo title follows the chosen direction.
   */
  private ILabelObject showLabel(ILabelable labelable, Vector2D snappedAt) {
    ILabelObject label;

    boolean interactiveMode = isInteractiveMode();
    Transaction2 tx = getTransaction();

    if (interactiveMode) {
      label = obtainLabel(labelable, snappedAt, true);

      boolean newVisibility = !label.getVisibility().isVisible();

      tx.addChange(new PropertyChange(label, "visibility", (newVisibility ? Visibility.VISIBLE : Visibility.SUPERHIDDEN)));

      if (newVisibility) {
        undoTitle = ResourceHelper.formatMessage("undo.show.label.single", label);
      } else {
        undoTitle = ResourceHelper.formatMessage("undo.hide.label.single", label);
      }
    } else {
      label = obtainLabel(labelable, snappedAt, false);

      tx.addChange(new PropertyChange(label, "visibility", Visibility.VISIBLE));
      undoTitle = ResourceHelper.formatMessage("undo.show.label.single", label);
    }

    return label;
  }

  /**
   * Returns the label already attached if there is one. Otherwise it first gives the object a
   * generated label text when its label is null or empty, then creates a label stuck near
   * snappedAt at the template distance. That label is added to the object's owner frame and pushed
   * as an argument.
   */
  private ILabelObject obtainLabel(ILabelable labelable, Vector2D snappedAt, boolean create) {
    // reuse the label already attached to the object
    ILabelObject label = ModelHelpers.findLabel(labelable);
    if (label != null) {
      return label;
    }

    IFrame target = labelable.getOwner();
    LabelComponentFactory.LabelTemplate template = getApplication().getConstructionDefaults().getLabelTemplate();
    ISheet sheet = getActiveSheet();

    if (labelable.getLabel() == null || labelable.getLabel().isEmpty()) {
      RichText newLabel = ModelHelpers.createLabel(sheet, labelable);

      getTransaction().addChange(new PropertyChange(labelable, "label", newLabel));
    }

    label = SheetObjects.createLabel(sheet);

    labelable.stickLabel(label, snappedAt, template.getDistance());

    // the label starts hidden; its visibility is set through the transaction
    label.setVisibility(Visibility.HIDDEN);

    addObject(label, target);
    pushArgument(label);
    return label;
  }

  @Override
  protected boolean trySelection(ActionControllerEvent evt) {
    ISheet sheet = getActiveSheet();
    // The selection is copied because non-labelable entries are removed from the copy while
    // iterating.
    List<ICanvasObject> selection = new ArrayList<ICanvasObject>(sheet.getSelection().list());

    if (selection.isEmpty()) {
      return false;
    }

    setInteractiveMode(false);
    // hiddenCount counts labelables whose label is missing or not visible; visCount counts every
    // labelable in the selection.
    int hiddenCount = 0, visCount = 0;
    for (Iterator i = selection.iterator(); i.hasNext();) {
      ICanvasObject artifact = (ICanvasObject)i.next();
      if (artifact instanceof ILabelable) {
        ILabelObject label = ModelHelpers.findLabel((ILabelable)artifact);
        if (label != null && label.getVisibility().isVisible()) {
        } else {
          hiddenCount++;
        }
        visCount++;
      } else {
        i.remove();
      }
    }

    // With no labelables selected, this returns false and the normal interactive flow runs
    // instead.
    if (visCount == 0) {
      return false;
    }

    // allHidden is true exactly when hiddenCount is zero, meaning every selected labelable already
    // has a visible label, and that branch sets them all to SUPERHIDDEN. Example: three points,
    // two with visible labels and one without, gives hiddenCount 1. The else branch then creates
    // the missing label and makes it visible.
    boolean allHidden = (hiddenCount == 0);
    if (!allHidden) {
      for (ICanvasObject artifact : selection) {
        ILabelable grip = (ILabelable)artifact;
        ILabelObject label = obtainLabel(grip, null, false);
        if (!label.getVisibility().isVisible()) {
          getTransaction().addChange(new PropertyChange(label, "visibility", Visibility.VISIBLE));
        }
      }
    } else {
      for (ICanvasObject artifact : selection) {
        ILabelable grip = (ILabelable)artifact;
        ILabelObject label = ModelHelpers.findLabel(grip);
        getTransaction().addChange(new PropertyChange(label, "visibility", Visibility.SUPERHIDDEN));
      }
    }

    String format = allHidden ? "undo.hide.label" : "undo.show.label"; //$NON-NLS-1$ //$NON-NLS-2$
    String msg = ResourceHelper.formatCollectionMessage(format, selection);
    getTransaction().setDescription(msg);
    return true;
  }

  /**
   * Accepts objects that can carry a label and label objects themselves.
   */
  public static class LabelableFilter implements Filter {

    public boolean evaluate(ICanvasObject obj) {
      return obj instanceof ILabelable || obj instanceof ILabelObject;
    }
  }

  /**
   * Editor step for a new text object. In interactive mode it opens an inline editor around the
   * object; otherwise it completes at once with a true flag. Editor callbacks push the submitted
   * flag, plus the value on submit, and then post completion.
   */
  public static class TextInlineEditor extends AbstractStep implements InlineEditorCallback {
    private TextObject textObject;
    private AbstractTextInlineEditor editor;

    public TextInlineEditor(String name, String messageKey, String cursorKey) {
      super(name, messageKey, cursorKey);
    }

    public TextObject getObject() {
      return textObject;
    }

    public void setObject(TextObject object) {
      this.textObject = object;
    }

    @Override
    public void start() {
      super.start();

      if (isInteractiveMode()) {
        this.editor = AbstractTextInlineEditor.create(new BorderAdapter(
            ((ComponentResizeController)textObject.getController()).getComponentBorder()),
            new TextStyleAdapter((ComponentStyle)textObject.getStyle()),
            new CanvasObjectFilter(textObject),
            textObject.getText(),
            true,
            true,
            getViewCanvas(), getApplication(), getSheet(), this);
        editor.setSizeByContent(((ComponentStyle)textObject.getStyle()).isResizeByContent());
      } else {
        pushArgument(Boolean.TRUE);
        postEvent(COMPLETED_EVENT);
      }
    }

    public void onTargetChanged(ICanvasObject newTarget) {
    }

    public void editorCreated(JComponent component) {
    }

    public void submitted(Object value) {
      pushArgument(true);
      pushArgument(value);
      postEvent(AbstractStep.COMPLETED_EVENT);
      // Processing the queued events here handles the completion inside this callback.
      getController().processQueuedEvents();
    }

    public void resetted() {
      pushArgument(false);
      postEvent(AbstractStep.COMPLETED_EVENT);
      getController().processQueuedEvents();
    }

    public Result dispatchEvent(MouseEvent me) {
      // While the editor is locked, mouse events are ignored; otherwise any mouse press submits.
      if (editor.isLocked()) {
        return Result.IGNORE;
      }
      if (me.getID() == MouseEvent.MOUSE_PRESSED) {
        return Result.SUBMIT;
      }
      return Result.IGNORE;
    }

    public Result dispatchEvent(KeyEvent ke) {
      // Only Enter with exactly the Ctrl modifier submits, plain Enter is ignored, and Escape
      // resets.
      if (KeyEvent.VK_ENTER == ke.getKeyCode() &&
          KeyEvent.CTRL_MASK == ke.getModifiers()) {
        return Result.SUBMIT;
      } else if (KeyEvent.VK_ESCAPE == ke.getKeyCode()) {
        return Result.RESET;
      }
      return Result.IGNORE;
    }
  }

  /**
   * Follows the same protocol as TextInlineEditor, but for labels. The editor opens only when a
   * label was set, submits on plain Enter, and ignores mouse events while its dialog is open.
   */
  public static class LabelInlineEditor extends AbstractStep implements InlineEditorCallback {
    private ILabelObject label;
    private InlineLabelEditor editorDialog;

    public LabelInlineEditor(String name, String messageKey, String cursorKey) {
      super(name, messageKey, cursorKey);
    }

    public ILabelObject getObject() {
      return label;
    }

    public void setObject(ILabelObject label) {
      this.label = label;
    }

    @Override
    public void start() {
      super.start();
      if (isInteractiveMode() && label != null) {
        editorDialog = InlineLabelEditor.create(
            label,
            getViewCanvas(),
            getApplication(),
            getSheet(),
            this, getApplication().getConstructionDefaults().getLabelTemplate().isAutoBeautify());
      } else {
        pushArgument(Boolean.TRUE);
        postEvent(AbstractStep.COMPLETED_EVENT);
      }
    }

    public void onTargetChanged(ICanvasObject newTarget) {
    }

    public void editorCreated(JComponent component) {
    }

    public void submitted(Object value) {
      pushArgument(true);
      pushArgument(value);
      postEvent(AbstractStep.COMPLETED_EVENT);
      getController().processQueuedEvents();
    }

    public void resetted() {
      pushArgument(false);
      postEvent(AbstractStep.COMPLETED_EVENT);
      getController().processQueuedEvents();
    }

    public Result dispatchEvent(MouseEvent me) {
      if (editorDialog.isDialogOpened()) {
        return Result.IGNORE;
      }
      if (me.getID() == MouseEvent.MOUSE_PRESSED) {
        return Result.SUBMIT;
      }
      return Result.IGNORE;
    }

    public Result dispatchEvent(KeyEvent ke) {
      if (KeyEvent.VK_ENTER == ke.getKeyCode()) {
        return Result.SUBMIT;
      } else if (KeyEvent.VK_ESCAPE == ke.getKeyCode()) {
        return Result.RESET;
      }
      return Result.IGNORE;
    }
  }
}
