/*
 * Visitor that appends to a caller-supplied list each canvas object whose visibility check passes
 * for a fixed flag.
 */
package rus.sketchpad.control.impl.controllers;

import java.util.List;

import rus.sketchpad.helpers.visitors.IObjectVisitor;
import rus.sketchpad.model.ICanvasObject;

class SelectAllControllerClosure implements IObjectVisitor {
  private final SelectAllController controller;

  private final boolean visible;

  /**
   * Owned by the caller, which reads it after the visit; objects are added in visiting order.
   */
  private final List result;

  SelectAllControllerClosure( SelectAllController outer_controller, boolean visible_get, List result_get) {
    controller = outer_controller;

    visible = visible_get;
    result = result_get;
  }

  public void visit( ICanvasObject object) {
    // The flag is passed through to the object's own visibility test.
    if (object.getVisibility().isActuallyVisible(visible))
      result.add(object);
  }
}
