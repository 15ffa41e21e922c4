/*
 * Drives a two-step point-picking interaction that builds a circle from its center and a point on
 * its circumference, with a live preview while the second point is chosen. The constructor wires
 * the two steps into a state machine. When the radius step starts, buildPreview creates a free
 * point and a circle glued to the center and that point. When the machine finishes, it swaps that
 * point for the one actually picked. addCenterLabel is a standalone helper that records a label
 * change for a center point in a caller-supplied transaction.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.PropertyChange;

import app.undo.Transaction2;

import app.uid.UidPresets;

import circle.TwoPointCircleGlue;

import java.util.Collection;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.PreviewStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICircleObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import richtext.RichText;

/**
 * Creates a circle by its center point and arbitrary point on the circumference.
 */
public class CircleTwoPointsController extends PreviewStep {
  private final SmartPointTool centerStep = new SmartPointTool("first-point",
      "controllers.circle2point.Center",
      "cursors.circle2point.step1");

  private final SmartPointTool radiusStep = new SmartPointTool("second-point",
      "controllers.circle2point.Radius",
      "cursors.circle2point.step2", new StepPreview(), notInArguments);

  public CircleTwoPointsController() {
    super("circle-two-points", "undo.create.circle", true);

    setOrderMakesSense(true);
    setSteps(centerStep, radiusStep);

    // The center step uses the same origin uid preset that addCenterLabel passes when deriving the
    // center's label.
    centerStep.setGenerator(UidPresets.originUid);
    addTransition(centerStep, AbstractStep.COMPLETED_EVENT, radiusStep);
    addFinalTransition(radiusStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected ICanvasObject buildPreview(ICanvasObject previewObj) {
    ISheet sheet = getSheet();

    if (getCurrentState() == radiusStep) {
      fixTargetFrame();

      IPointObject p1 = (IPointObject)getArgument(0, 0); // center
      // The second point starts at the center's own position, so the preview circle begins with
      // zero radius.
      IPointObject p2 = SheetObjects.createEmptyPoint(sheet);
      SheetObjects.glueToFreePosition(p2, p1.getVector());
      setCurrentStepPreview(p2);

      ICircleObject c = SheetObjects.createCircle(sheet);
      c.setGlue(new TwoPointCircleGlue(p1, p2));

      return c;
    }

    ICircleObject c = (ICircleObject)previewObj;

    if (isFinished()) {
      IPointObject pt = (IPointObject)getCurrentStepPreview();
      IPointObject targetPt = (IPointObject)getArgument(1, 0);

      // If the picked point differs from the free preview point, the circle's second parent is
      // switched to the picked point and the preview point is deleted. Otherwise the preview point
      // itself becomes the circle's second point.
      if (pt != targetPt) {
        c.setParent(1, targetPt);
        removeObject(pt);
      }
    }
    return c;
  }

  public static void addCenterLabel(IPointObject center, ISheet sheet, Transaction2 tx) {
    RichText label = ModelHelpers.deriveLabel(RichText.fromTex("\\begin{document}$\\textit{O}$\\end{document}"), sheet,
        UidPresets.originUid);
    tx.addChange(new PropertyChange(center, "label", label));
  }

  @Override
  protected Collection getTuples(List interactiveArgs) {
    return generateCombinations(interactiveArgs, getArity(), true, false);
  }
}
