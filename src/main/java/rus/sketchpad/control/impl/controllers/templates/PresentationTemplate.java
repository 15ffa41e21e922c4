/*
 * Script template that builds one presentation call from one or more ActionComponentObjects,
 * picked in a single skippable step through an exact-type filter. validateArguments accepts only a
 * non-empty list in which every element is an ActionComponentObject.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.Iterator;
import java.util.List;

import filter.ExactTypeFilter;
import filter.Filter;
import rus.sketchpad.control.impl.controllers.CommandStepSpec;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ActionComponentObject;

public class PresentationTemplate implements CommandStepSpec {
  public String getName() {
    return ResourceHelper.getString("controllers.script-template-presentation.name");
  }

  public String describeArguments(List args) {
    if (args.isEmpty())
      throw new IllegalArgumentException("Should be at least 1 object");

    StringBuilder script = new StringBuilder(200);

    script.append("presentation( ");

    // The value 1000 follows every uid except the last, so uids 4, 6, 9 give "presentation(  4,
    // 1000, 6, 1000, 9);".
    for (Iterator it = args.iterator(); it.hasNext();) {
      ICanvasObject toMove = (ICanvasObject) it.next();
      script.append(" ").append(toMove.getUid());
      if (it.hasNext())
        script.append(", 1000,");
    }

    script.append(");");

    return script.toString();
  }

  public boolean validateArguments(List args) {
    // Returns false at the first element that is not an ActionComponentObject.
    for (ICanvasObject obj : (List<ICanvasObject>) args) {
      if (!(obj instanceof ActionComponentObject))
        return false;
    }

    return !args.isEmpty();
  }

  public int getArgumentCount() {
    return 1;
  }

  public Filter getFilter(int index) {
    return new ExactTypeFilter(ActionComponentObject.class);
  }

  public String getStatusMessage(int index) {
    return ResourceHelper.getString("controllers.script-template-presentation.step1");
  }

  public String getFinalStepMessage() {
    return ResourceHelper.getString("controllers.script-template-presentation.step2");
  }

  public String getCursorType(int index) {
    return "cursors.script.presentation.step1";
  }

  public String getFinalCursorType() {
    return "cursors.script.presentation.step2";
  }

  public boolean isStepSkippable(int index) {
    return true;
  }
}
