/*
 * Runs a transformation mode that duplicates chosen geometric objects through a transform the
 * subclass builds in createTransform. createCopies creates the transform on first use and pushes
 * it as an argument. Once the transform is valid, it copies every collected IGeomObject argument
 * that is not among the transform's parents, gluing each copy to its parent and the transform.
 * enterState triggers the copying when the edit step is entered and again on finish, where it may
 * also store the transform as the default template and stick labels. The copies list is shared by
 * createCopies, reset and getTransactionName.
 */
package app.control.transform;

import app.transform.TransformedObjectGlue;

import app.transform3.TransformationComponent;

import app.types.AbstractObjectType;

import app.undo.Transaction2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.SelectionRectTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ViewCanvas;

public abstract class AbstractTransformMode extends AbstractFsmController {
  private static final Log log = LogFactory.getLog(AbstractTransformMode.class);
  /**
   * Duplicates made in the current run. While it is non-empty, createCopies copies nothing more.
   * It is emptied by reset and by getTransactionName.
   */
  protected final ArrayList copies = new ArrayList();

  protected final SelectionRectTool chooseSourcesStep = new SelectionRectTool(
      "choose-sources",
      "",
      "",
      IGeomObject.class);

  /**
   * Wraps the source step so that pressing ENTER breaks out of it, which ends source choosing.
   */
  protected final IInteractiveStep acceptKeyStep = new BreakWrapperStep(
      chooseSourcesStep,
      KeyStroke.getKeyStroke("ENTER"),
      true);

  protected final EditPropertiesStep editObjectStep = new EditPropertiesStep("edit-object", null, null);
  /**
   * Built by createCopies on first need and set to null by reset, so each run gets a fresh
   * transform.
   */
  private transient TransformationComponent transform;

  protected AbstractTransformMode(String name) {
    this(name, "undo.transform");
  }

  protected AbstractTransformMode(String name, String undoKey) {
    super(name, undoKey, true);
    setCommandModeMixed(true);
    setClearSelection(true);
  }

  @Override
  protected void enterState(Object state) {
    // Copies are made before the transform reaches the editor, so a valid transform is edited with
    // its duplicates already on the sheet.
    if (state == editObjectStep) {
      createCopies();
      editObjectStep.setObject(transform);
    }

    if (isFinished()) {
      int depth = getArgumentsDepth();
      // If the first argument of the last argument level is Boolean.FALSE, the run is thrown away
      // by reset. Any other value, null included, goes on to create the copies.
      if (!Boolean.FALSE.equals(getArgument(depth - 1, 0))) {
        // The glue is saved as the default template only for an interactive run that went through
        // the edit step. A StorageException is logged and not rethrown, so the copies are still
        // made.
        if (isInteractiveMode() && editObjectStep.getObject() != null) {
          ConstructionDefaults def = getApplication().getConstructionDefaults();
          def.getTransformationTemplate().update(transform.getGlue());
          try {
            getApplication().getGlobalSettings().save();
            def.commit();
          } catch (StorageException e) {
            log.error("Error saving defaults", e);
          }
        }

        // This does nothing new if the edit step already made copies, but it creates them when
        // that step was never entered.
        createCopies();
        stickLabels();
      }
      else {
        reset();
      }
    }
  }

  protected void createCopies() {
    ISheet sheet = getActiveSheet();
    if (transform == null) {
       transform = createTransform();
        // Pushing the transform adds it to the argument stack, so it is present when arguments are
        // collected below.
        pushArgument(transform);
    }

      // Nothing is copied while the transform is invalid. The empty check keeps a second call from
      // duplicating the same sources.
      if (transform.isValid() && copies.isEmpty()) {
          ViewCanvas fm = getViewCanvas();
          getTargetFrame().getPositioner().position(fm, transform);
          List list = new ArrayList();
          collectArgumentsOfType(IGeomObject.class, list);
        for (Iterator it = list.iterator(); it.hasNext();) {
          Object o = it.next();
          // Objects listed in the transform's parents are dropped from the list. For example, with
          // selected A and s where A is a parent, only s is copied.
          if (transform.getParents().contains(o)) {
              it.remove();
          }
        }

          for (Object aList : list) {
              IGeomObject parent = (IGeomObject) aList;
              AbstractObjectType type = (AbstractObjectType) parent.getFactory();
              final IGeomObject duplicate = type.copy(parent, sheet);
              // The glue ties the duplicate to its parent and to the transform. The duplicate then
              // gets the parent's z-order and owner, and a label derived from the parent's label.
              duplicate.setGlue(new TransformedObjectGlue(parent, transform));

              duplicate.setZOrder(parent.getZOrder());
              addObject(duplicate, parent.getOwner());
              TransformationMode.copyLabel(sheet, transform, parent, duplicate, getTransaction());
              pushArgument(duplicate);
              copies.add(duplicate);
          }
      }
  }

  protected void stickLabels() {
    ISheet sheet = getActiveSheet();

    ConstructionDefaults defaults = getApplication().getConstructionDefaults();

    // Does nothing unless the label template enables automatic labels for transforms. transform
    // must be non-null here, which createCopies ensures.
    if (!defaults.getLabelTemplate().isAutoLabelTransform()) {
      return;
    }
    Transaction2 trans = getTransaction();
    for (Iterator it = transform.getParents().iterator(); it.hasNext();) {
      Object object = it.next();
      if (object instanceof ILabelable) {
        // A null position is passed, so where the label goes is left to ModelHelpers.
        ModelHelpers.stickLabel((ILabelable) object, null, Visibility.VISIBLE, sheet, trans);
      }
    }
  }

  protected abstract TransformationComponent createTransform();

  @Override
  protected boolean trySelection(ActionControllerEvent evt) {
    ISheet sheet = getActiveSheet();
    List list = sheet.getSelection().list();
    if (list.isEmpty())
      return false;

    // The selection is fed with interactive mode off. The method returns false on an empty
    // selection or at the first object feedObject refuses.
    setInteractiveMode(false);
    try {
      for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        ICanvasObject object = (ICanvasObject) iterator.next();
        if (!feedObject(object))
          return false;
      }

      setInteractiveMode(true);
      // After every object is accepted, interactive mode comes back on and BREAK_EVENT is posted,
      // as ENTER would do.
      postEvent(BreakWrapperStep.BREAK_EVENT);
      return true;
    }
    catch (Throwable t) {
      // On any throwable the mode is reset and the error is rethrown wrapped in a
      // RuntimeException.
      reset();
      throw new RuntimeException(t);
    }
  }

  @Override
  protected void reset() {
    super.reset();
    transform = null;
    editObjectStep.setObject(null);
    copies.clear();
  }

  @Override
  protected String getTransactionName() {
    // The count is read and the list is then cleared. With 3 copies the message gets 3, and a
    // second call would get 0.
    int count = copies.size();
    copies.clear();
    return ResourceHelper.formatMessage(undoDescription, count);
  }

}
