package rus.sketchpad.control.impl.controllers;

import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;

/**
 * Template for smoothMovePointTo; the first selected object is written first and the second after
 * it, followed by the constant 0.05.
 */
class ScriptTemplateControllerClosure5 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure5( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-smove.name");
  }

  public String apply( List objects) {
    // Exactly two objects are needed, matching isApplicable, so that both list positions exist.
    if (objects.size() != 2)
      throw new IllegalArgumentException("2 objects required");

    StringBuffer sb = new StringBuffer(200);
    sb.append("smoothMovePointTo( ").append(( (ICanvasObject) objects.get(0) ).getUid()).append(", ");
    sb.append(( (ICanvasObject) objects.get(1) ).getUid()).append(", 0.05 );");
    return sb.toString();
  }

  public boolean isApplicable( List objects) {
    return objects.size() == 2;
  }
}
