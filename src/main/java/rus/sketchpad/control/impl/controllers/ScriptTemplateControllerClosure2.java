package rus.sketchpad.control.impl.controllers;

import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;

/**
 * Template that turns the selected objects into a hideObjects call over their uids.
 */
class ScriptTemplateControllerClosure2 implements ScriptTemplateController.ITemplate {
  private final ScriptTemplateController controller;

  ScriptTemplateControllerClosure2( ScriptTemplateController outer_controller) {
    controller = outer_controller;
  }

  public String getName() {
    return SketchpadResources.getString("controllers.script-template-hide.name");
  }

  public String apply( List objects) {
    StringBuffer sb = new StringBuffer(200);
    sb.append("hideObjects( ");

    // The comma goes only between items, so a single uid A gives "hideObjects(  A);".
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
