/*
 * Script template that moves a movable point onto another point. The two picks, filtered by
 * ScriptTemplateBase, become one movePointTo call with their uids, for example movePointTo( 3, 8
 * );. Status and cursor keys are numbered step1 and step2 for the picks and step3 for the final
 * step.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.List;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;

public class MoveTemplate extends ScriptTemplateBase {
  public String getName() {
    return ResourceHelper.getString("controllers.script-template-move.name");
  }

  public String describeArguments(List args) {
    // Exactly two objects are needed, in pick order: the point to move, then the target.
    if (args.size() != 2) {
      throw new IllegalArgumentException("2 objects required");
    }

    StringBuilder script = new StringBuilder(200);

    script.append("movePointTo( ").append(((ICanvasObject) args.get(0)).getUid()).
        append(", ").append(((ICanvasObject) args.get(1)).getUid()).append(" );");

    return script.toString();
  }

  public String getStatusMessage(int index) {
    return ResourceHelper.getString("controllers.script-template-move.step" + (index + 1));
  }

  public String getFinalStepMessage() {
    return ResourceHelper.getString("controllers.script-template-move.step3");
  }

  public String getCursorType(int index) {
    return "cursors.script.move-point-to.step" + (index + 1);
  }

  public String getFinalCursorType() {
    return "cursors.script.move-point-to.step3";
  }

}
