/*
 * Creates a ray from two points, with a live preview while the second point is chosen. On the
 * end-point step, buildPreview makes a temporary end point at the start point's position and a RAY
 * line glued through both points. When the construction finishes, the line is rebound to the
 * actual second point, and the temporary point is removed if the two differ.
 * setOrderMakesSense(true) marks the order of the two points as meaningful.
 */
package rus.sketchpad.control.impl.objcontrollers;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsLineGlue;

public class RayController extends PreviewStep {
  private final SmartPointTool startPointStep = new SmartPointTool("first-point", "controllers.ray.Point1", "cursors.ray.step1");
  private final SmartPointTool endPointStep = new SmartPointTool("second-point", "controllers.ray.Point2", "cursors.ray.step2", new StepPreview(), notInArguments);

  public RayController() {
    super("ray", "undo.create.ray", true);
    setOrderMakesSense(true);

    setSteps(startPointStep, endPointStep);

    addTransition(startPointStep, AbstractStep.COMPLETED_EVENT, endPointStep);
    addFinalTransition(endPointStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected ICanvasObject buildPreview(ICanvasObject preview) {
    ISheet sheet = getSheet();
    if(getCurrentState() == endPointStep) {
      //--- allocate necessary arguments
      fixTargetFrame();
      final IPointObject startPt = (IPointObject)getArgument(0, 0);
      final IPointObject endPt = SheetObjects.createEmptyPoint(sheet);
      // The temporary end point starts on top of the start point and is registered as the current
      // step's preview.
      SheetObjects.glueToFreePosition(endPt, startPt.getVector());
      setCurrentStepPreview(endPt);

      preview = SheetObjects.createLine(sheet, LineVariant.RAY);
      preview.setGlue(new TwoPointsLineGlue(startPt, endPt));
    } else {
      ILineObject line = (ILineObject)preview;

      //--- reuse an already created point
      if(isFinished()) {
        final IPointObject currentPreviewPoint = (IPointObject)getCurrentStepPreview();
        final IPointObject target = (IPointObject)getArgument(1, 0);
        // If the user picked the preview point itself, nothing changes. Otherwise parent slot 1 of
        // the line is switched to the target and the temporary point is removed.
        if(currentPreviewPoint != target) {
          line.setParent(1, target);
          removeObject(currentPreviewPoint);
        }
      }
    }
    return preview;
  }
}
