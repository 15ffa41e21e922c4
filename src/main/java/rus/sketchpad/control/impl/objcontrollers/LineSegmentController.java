/*
 * Builds a line segment from two interactive point steps and shows a live preview segment while
 * the second point is being chosen. The constructor sets up a two-state machine: first point, then
 * second point. buildPreview receives the object it built last. On entering the second state it
 * creates a floating preview point and a segment glued to that point. Once the run is finished, it
 * swaps the preview point for the point actually picked.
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
import rus.sketchpad.model.impl.geom.lines.TwoPointsSegmentGlue;

public class LineSegmentController extends PreviewStep {
   private final SmartPointTool firstStep;
   private final SmartPointTool secondStep;

   public LineSegmentController() {
      super("line-segment", "undo.create.line-segment", true);
      this.firstStep = new SmartPointTool("first-point", "controllers.linesegment.Point1", "cursors.linesegment.step1");
      // The second step displays the preview point registered through setCurrentStepPreview and
      // rejects objects already used as arguments, so the first point cannot be picked again.
      this.secondStep = new SmartPointTool("second-point", "controllers.linesegment.Point2", "cursors.linesegment.step2", new PreviewStep.StepPreview(), notInArguments);
      this.setSteps(this.firstStep, this.secondStep);
      this.addTransition(this.firstStep, AbstractStep.COMPLETED_EVENT, this.secondStep);
      this.addFinalTransition(this.secondStep, AbstractStep.COMPLETED_EVENT);
   }

   @Override
   protected ICanvasObject buildPreview(ICanvasObject preview) {
      ISheet sheet = this.getSheet();
      if (this.getCurrentState() == this.secondStep) {
         this.fixTargetFrame();
         IPointObject firstPoint = (IPointObject)this.getArgument(0, 0);
         IPointObject previewPoint = SheetObjects.createEmptyPoint(sheet);
         SheetObjects.glueToFreePosition(previewPoint, firstPoint.getVector());
         this.setCurrentStepPreview(previewPoint);
         ILineObject line = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
         // The preview segment has the preview point as its second parent, which is the parent
         // slot 1 that gets rebound on finish.
         line.setGlue(new TwoPointsSegmentGlue(firstPoint, previewPoint));
         return line;
      } else {
         ILineObject lineObject = (ILineObject)preview;
         // Outside the second state the incoming preview is returned as is; only a finished run
         // changes it.
         if (this.isFinished()) {
            IPointObject stepPreview = (IPointObject)this.getCurrentStepPreview();
            IPointObject secondPoint = (IPointObject)this.getArgument(1, 0);
            // If the picked point is the preview point itself, it stays as the segment end and
            // nothing is removed.
            if (stepPreview != secondPoint) {
               // rebind the segment from the preview point to the chosen point
               lineObject.setParent(1, secondPoint);
               this.removeObject(stepPreview);
            }

         }
         return lineObject;
      }
   }
}
