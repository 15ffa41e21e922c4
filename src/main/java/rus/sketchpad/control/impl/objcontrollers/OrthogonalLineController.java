/*
 * Creates a line perpendicular to a chosen line through a chosen point. The inherited line and
 * point steps get new titles and cursors and run line first, then point. createGlue binds the new
 * line to both picks with a PerpendicularLineGlue.
 */
package rus.sketchpad.control.impl.objcontrollers;

import filter.Filter;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.impl.geom.lines.PerpendicularLineGlue;

public class OrthogonalLineController extends LineAndPointController {

  @Override
  protected Filter pointFilter() {
    // Any object except the construction preview can serve as the point, so the preview under the
    // cursor is never picked as its own input.
    return new Filter() {
        public boolean evaluate(ICanvasObject object) {
          return object != constructionPreview;
        }
      };
  }

  public OrthogonalLineController() {
    super("ortogonal-line", "undo.create.ortogonal-line", false);
    lineStep.setTitleId("controllers.ortogonalline.Line");
    lineStep.setCursorId("cursors.ortogonal-line.step1");
    pointStep.setTitleId("controllers.ortogonalline.Point");
    pointStep.setCursorId("cursors.ortogonal-line.step2");

    setSteps(lineStep, pointStep);

    addTransition(lineStep, AbstractStep.COMPLETED_EVENT, pointStep);
    addFinalTransition(pointStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected IGlue createGlue(ILineObject line, IPointObject point) {
    return new PerpendicularLineGlue(line, point);
  }
}
