package rus.sketchpad.control.impl.controllers;

import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;

/**
 * Template for movePointTo; the list order matters, because the first object is written before the
 * second.
 */
class ScriptTemplateControllerClosure4 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure4( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-move.name");
  }

  public String apply( List objects) {
    // Exactly two objects are needed, matching isApplicable; any other count is rejected instead
    // of writing a malformed call.
    if (objects.size() != 2)
      throw new IllegalArgumentException("2 objects required");

    StringBuffer sb = new StringBuffer(200);
    sb.append("movePointTo( ").append(( (ICanvasObject) objects.get(0) ).getUid()).append(", ");
    sb.append(( (ICanvasObject) objects.get(1) ).getUid()).append(" );");
    return sb.toString();
  }

  public boolean isApplicable( List objects) {
    return objects.size() == 2;
  }
}
