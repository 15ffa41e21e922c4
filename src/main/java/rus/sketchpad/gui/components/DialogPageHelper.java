/*
 * Serves as the base for helpers behind a dialog page panel. The constructor reads the SwingEngine
 * and BeanModel that were stored as client properties on the panel. Every other accessor (sheet,
 * view canvas, OK action, target objects, transaction, root model) goes through getControls.
 * getControls finds the shared BindingDialogContext on the nearest enclosing component, so these
 * accessors work only once the panel sits inside such a container. The edited target may be a
 * single object or a List of objects, and the object accessors handle both forms.
 */
package rus.sketchpad.gui.components;

import app.undo.Transaction2;

import java.awt.Component;
import java.awt.Container;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.swixml.SwingEngine;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.dialogs.BindingDialogContext;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewCanvas;

public abstract class DialogPageHelper {
  /**
   * Client property key under which an enclosing component stores its BindingDialogContext;
   * getControls searches for it.
   */
  public static final String PAGE_CONTROLS_KEY = "information-provider";

  protected final JComponent panel;
  protected final SwingEngine engine;
  protected final BeanModel model;

  /**
   * The panel must already carry "swing-engine" and "bean-model" client properties: a missing one
   * leaves the field null, and a value of the wrong type throws ClassCastException here.
   */
  public DialogPageHelper(JComponent panel) {
    this.panel = panel;
    this.engine = (SwingEngine) panel.getClientProperty("swing-engine");
    this.model = (BeanModel) panel.getClientProperty("bean-model");
  }

  protected void setVisible(String id, boolean visible) {
    engine.find(id).setVisible(visible);
  }

  /**
   * Unknown ids are skipped silently, because find yields null for them.
   */
  protected void setEnabled(String id, boolean enabled) {
    Component component = engine.find(id);
    if (component != null) {
      component.setEnabled(enabled);
    }
  }

  /**
   * Toggles only the direct children, not the container itself; a missing id or a non-container
   * component is ignored, since instanceof is false for null.
   */
  protected void setContainerEnabled(String id, boolean enabled) {
    Component component = engine.find(id);
    if (component instanceof Container) {
      for (Component item: ((Container) component).getComponents()) {
        item.setEnabled(enabled);
      }
    }
  }

  /**
   * Walks upward starting at the panel itself, so the nearest holder of the key wins; the loop
   * stops at the first parent that is not a JComponent (such as a window) or at null.
   */
  public BindingDialogContext getControls() {
    Container cur = panel;
    while (cur instanceof JComponent) {
      JComponent comp = (JComponent) cur;
      Object shell = comp.getClientProperty(PAGE_CONTROLS_KEY);
      if (null != shell)
        return (BindingDialogContext) shell;
      cur = comp.getParent();
    }
    throw new IllegalStateException(panel + " is not contained in panel that has page controls defined.");
  }

  public ISheet getSheet() {
    return getControls().getSheet();
  }

  public IFrame getRootFrame() {
    return ModelHelpers.getRoot(getCanvasObject());
  }

  public ViewCanvas getViewCanvas() {
    return getControls().getViewCanvas();
  }

  public void enableOK(boolean enabled) {
    getControls().getOKAction().setEnabled(enabled);
  }

  /**
   * A List target is unwrapped only when it holds exactly one element; any other target is cast
   * directly to ICanvasObject.
   */
  public ICanvasObject getCanvasObject() {
    Object target = getControls().getTarget().getObject();
    if (target instanceof List) {
      List list = (List) target;
      if (1 != list.size())
        throw new IllegalStateException("getCanvasObject() must not be used by dialog that edits multiply objects.");
      else
        return (ICanvasObject)list.get(0);
    } else {
      return (ICanvasObject) target;
    }   
  }

  /**
   * A non-list target is wrapped in an immutable one-element list, so callers can always iterate
   * the result.
   */
  public List getCanvasObjects() {
    Object target = getControls().getTarget().getObject();
    if (target instanceof List) {
      return (List)target;
    } else {
      return Collections.singletonList((ICanvasObject) target);
    }
  }

  /**
   * A non-list target counts as a single object; an empty list returns false.
   */
  public boolean isSingleObjectBeingEdited() {
    Object object = getControls().getTarget().getObject();
    if (object instanceof List) {
      return 1 == ((List) object).size();
    } else {
      return true;
    }
  }

  public BeanModel getRootModel() {
    return getControls().getBeanModel();
  }

  public Transaction2 getTransaction() {
    return getControls().getTransaction();
  }

  /**
   * Returns an empty map by default; subclasses can override this public method to supply extra
   * parameters.
   */
  public Map getAdditionalParameters() {
    return Collections.EMPTY_MAP;
  }
}
