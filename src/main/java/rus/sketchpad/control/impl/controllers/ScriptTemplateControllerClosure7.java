package rus.sketchpad.control.impl.controllers;

import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;

/**
 * Template for presentation, which writes uids with 1000 between each pair of neighbours.
 */
class ScriptTemplateControllerClosure7 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure7( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-presentation.name");
  }

  public String apply( List objects) {
    // An empty list is rejected here, matching isApplicable.
    if (objects.isEmpty())
      throw new IllegalArgumentException("Should be at least 1 object");
    StringBuffer sb = new StringBuffer(200);
    sb.append("presentation( ");

    for ( Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject object = (ICanvasObject) iter.next();
      sb.append(" ").append(object.getUid());
      // Worked example: uids A, B, C give "presentation(  A, 1000, B, 1000, C);", with no value
      // after the last uid.
      if (iter.hasNext())
        sb.append(", 1000,");
    }

    sb.append(");");
    return sb.toString();
  }

  public boolean isApplicable( List objects) {
    return !objects.isEmpty();
  }
}
