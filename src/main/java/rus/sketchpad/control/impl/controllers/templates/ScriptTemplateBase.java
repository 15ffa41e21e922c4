/*
 * Shared argument rules for two-point script templates. Argument 0 must be an IPointObject that is
 * directly movable, and argument 1 any IPointObject, both matched through exact-type filters.
 * Neither step can be skipped, and validateArguments requires exactly two objects in that order.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.List;

import filter.ExactTypeFilter;
import filter.Filter;
import rus.sketchpad.control.impl.controllers.CommandStepSpec;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;

public abstract class ScriptTemplateBase implements CommandStepSpec {
  private static final ExactTypeFilter movableFilter = new ExactTypeFilter(IPointObject.class) {
    @Override
    public boolean evaluate(ICanvasObject canvasObject) {
      return super.evaluate(canvasObject) && canvasObject.isDirectlyMovable();
    }
  };

  private static final ExactTypeFilter pointFilter = new ExactTypeFilter(IPointObject.class);

  public boolean validateArguments(List args) {
    return args.size() == 2 && movableFilter.evaluate((ICanvasObject) args.get(0))
        && pointFilter.evaluate((ICanvasObject) args.get(1));
  }

  public int getArgumentCount() {
    return 2;
  }

  public Filter getFilter(int index) {
    switch (index) {
    case 0:
      return movableFilter;
    case 1:
      return pointFilter;
    default:
      // Only indexes 0 and 1 exist; any other index throws.
      throw new IndexOutOfBoundsException(index + " is not in (0,1)");
    }
  }

  public boolean isStepSkippable(int index) {
    return false;
  }
}
