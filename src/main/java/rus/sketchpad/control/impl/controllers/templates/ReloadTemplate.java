/*
 * Script template with no arguments. describeArguments returns a fixed script text from the
 * resources, and validation passes for any list. getArgumentCount is 0, and getFilter,
 * getStatusMessage, getCursorType and isStepSkippable each throw IndexOutOfBoundsException, so
 * callers must not ask for a step. Only the final message has a value, and the final cursor type
 * is null.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.List;

import filter.Filter;
import rus.sketchpad.control.impl.controllers.CommandStepSpec;
import rus.sketchpad.global.ResourceHelper;

public class ReloadTemplate implements CommandStepSpec {
  public String getName() {
    return ResourceHelper.getString("controllers.script-template-reload.name");
  }

  public String describeArguments(List args) {
    return ResourceHelper.getString("controllers.script-template-reload.script");
  }

  public boolean validateArguments(List args) {
    return true;
  }

  public int getArgumentCount() {
    return 0;
  }

  public Filter getFilter(int index) {
    throw new IndexOutOfBoundsException("no arguments defined");
  }

  public String getStatusMessage(int index) {
    throw new IndexOutOfBoundsException("no arguments defined");
  }

  public String getCursorType(int index) {
    throw new IndexOutOfBoundsException("no arguments defined");
  }

  public String getFinalCursorType() {
    return null;
  }

  public boolean isStepSkippable(int index) {
    throw new IndexOutOfBoundsException("no arguments defined");
  }

  public String getFinalStepMessage() {
    return ResourceHelper.getString("controllers.script-template-reload.step1");
  }
}
