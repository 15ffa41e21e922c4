/*
 * Script template that moves a movable point smoothly to a target point. It produces one
 * smoothMovePointTo call with both uids and a speed. Picking and validation come from
 * ScriptTemplateBase, and messages and cursors use the step1, step2 and step3 keys.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.List;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

public class SmoothMoveTemplate extends ScriptTemplateBase {
  public String getName() {
    return ResourceHelper.getString("controllers.script-template-smove.name");
  }

  public String describeArguments(List args) {
    if (args.size() != 2) {
      throw new IllegalArgumentException("2 objects required");
    }

    final ICanvasObject who = (ICanvasObject) args.get(0);
    final ICanvasObject where = (ICanvasObject) args.get(1);

    // The speed 0.7 is converted into logical units of the moving point's owner space, and %3$s
    // prints that double in its default string form.
    final double speed = ModelHelpers.speedToLogical(who.getOwner().getSpace(), 0.7);
    return String.format("smoothMovePointTo( %1$s, %2$s, %3$s);", who.getUid(), where.getUid(), speed);
  }

  public String getStatusMessage(int index) {
    return ResourceHelper.getString("controllers.script-template-smove.step" + (index + 1));
  }

  public String getFinalStepMessage() {
    return ResourceHelper.getString("controllers.script-template-smove.step3");
  }

  public String getCursorType(int index) {
    return "cursors.script.smooth-move-point-to.step" + (index + 1);
  }

  public String getFinalCursorType() {
    return "cursors.script.smooth-move-point-to.step3";
  }

}
