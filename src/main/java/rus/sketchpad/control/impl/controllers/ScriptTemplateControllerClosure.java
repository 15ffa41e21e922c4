package rus.sketchpad.control.impl.controllers;

import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;

/**
 * Template that turns the selected objects into a showObjects call over their uids, separated by
 * commas.
 */
class ScriptTemplateControllerClosure implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-show.name");
  }

  public String apply( List objects) {
    StringBuffer sb = new StringBuffer(200);
    sb.append("showObjects( ");

    // Worked example: uids A and B give "showObjects(  A, B);", with the comma written only
    // between items.
    for ( Iterator iter = objects.iterator(); iter.hasNext();) {
      ICanvasObject object = (ICanvasObject) iter.next();
      sb.append(" ").append(object.getUid());
      if (iter.hasNext())
        sb.append(",");
    }

    sb.append(");");
    return sb.toString();
  }

  public boolean isApplicable( List objects) {
    return !objects.isEmpty();
  }
}
