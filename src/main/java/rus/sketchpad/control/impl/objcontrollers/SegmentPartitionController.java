/*
 * Divides a segment, or the stretch between two points, into equal parts by creating the dividing
 * points. A count dialog runs before each activation. The first step then either finds a segment
 * and finishes at once, or takes a first point and moves on to a second point step. Entering that
 * step creates a floating preview point and part points glued between the first point and the
 * preview. Finishing rebinds the part points to the chosen point or builds them fresh, then pushes
 * every part point as a result. previewPoint and partPoints carry this state between calls, and
 * reset clears them.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.SpinnerDialog;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;

import app.UiUtils;
import filter.Filter;
import filter.SegmentFilter;
import glue.CenterOfInertiaGlue;
import glue.CurveFixedPointGlue;

public class SegmentPartitionController extends AbstractFsmController {
   private final SmartPointStep firstStep;
   private final IInteractiveStep secondStep;
   /**
    * Number of equal parts; n parts need n minus 1 dividing points. The field keeps the last
    * dialog value across runs, since reset does not touch it.
    */
   private int partCount;
   private transient IPointObject previewPoint;
   /**
    * Dividing points made so far. The second-step filter excludes them, and an empty list on
    * finish means none have been created yet.
    */
   private transient List partPoints;

   public SegmentPartitionController() {
      super("segmentpartition", "undo.create.segmentpartition");
      this.firstStep = new SmartPointStep("segment-or-point", "controllers.segmentpartition.firstPoint", "cursors.segmentpartition.step1");
      this.firstStep.setAdditionalCurveFilter(SegmentFilter.SEGMENT);
      this.secondStep = new SmartPointTool("select-point", "controllers.segmentpartition.secondPoint", "cursors.segmentpartition.step2", new IPreviewProvider() {
         public ICanvasObject getPreview() {
            return SegmentPartitionController.this.previewPoint;
         }
      }, new Filter() {
         public boolean evaluate(ICanvasObject o) {
            // partPoints is assigned after this filter is built, hence the null check; excluding
            // the part points keeps the second point off points that are glued to the preview.
            return SegmentPartitionController.this.notInArguments.evaluate(o) && (SegmentPartitionController.this.partPoints == null || !SegmentPartitionController.this.partPoints.contains(o));
         }
      });
      this.partCount = 7;
      this.partPoints = new ArrayList();
      this.setSteps(this.firstStep, this.secondStep);
      this.addTransition(this.firstStep, SmartPointStep.DONE_EVENT, this.secondStep);
      this.addFinalTransition(this.firstStep, SmartPointStep.CURVE_FOUND_EVENT);
      this.addFinalTransition(this.secondStep, AbstractStep.COMPLETED_EVENT);
   }

   @Override
   public void handleAction(ActionControllerEvent evt) {
      SpinnerDialog d = new SpinnerDialog(UiUtils.getRootFrame(), ResourceHelper.getString("controllers.segmentpartition.enter_n_title"), ResourceHelper.getString("controllers.segmentpartition.enter_n"), 2, 99, 2, 1);
      d.setVisible(true);
      if (d.wasOkPressed()) {
         // Only an accepted dialog updates the count and starts the controller; closing it any
         // other way cancels.
         this.partCount = (Integer)d.getReturnValue();
         super.handleAction(evt);
      } else {
         this.cancel();
      }

   }

   @Override
   protected void enterState(Object state) {
      if (state == this.secondStep) {
         this.fixTargetFrame();
         ISheet sheet = this.getActiveSheet();
         IPointObject firstPoint = (IPointObject)this.getArgument(0, 0);
         this.previewPoint = SheetObjects.createEmptyPoint(sheet);
         this.addObject(this.previewPoint);

         // points dividing the segment into partCount equal parts
         for(int i = 1; (double)i < (double)this.partCount; ++i) {
            double t1 = (double)i / (double)this.partCount;
            double t0 = 1.0 - t1;
            IPointObject part = SheetObjects.createEmptyPoint(sheet);
            part.setGlue(new CenterOfInertiaGlue(new IPointObject[]{firstPoint, this.previewPoint}, new double[]{t0, t1}));
            this.addObject(part);
            this.partPoints.add(part);
         }
      }

      if (this.isFinished()) {
         ISheet sheet = this.getActiveSheet();
         Object firstArg = this.getArgument(0, 0);
         IPointObject secondPoint;
         if (firstArg instanceof IPointObject) {
            IPointObject firstPoint = (IPointObject)firstArg;
            secondPoint = (IPointObject)this.getArgument(1, 0);
            // An empty list means the second state was never entered, so the points are glued to
            // the two given points directly.
            if (this.partPoints.isEmpty()) {
               for(int i = 1; (double)i < (double)this.partCount; ++i) {
                  double t1 = (double)i / (double)this.partCount;
                  double t0 = 1.0 - t1;
                  IPointObject part = SheetObjects.createEmptyPoint(sheet);
                  part.setGlue(new CenterOfInertiaGlue(new IPointObject[]{firstPoint, secondPoint}, new double[]{t0, t1}));
                  // Points made here are added to the sheet now and pushed as arguments once in
                  // the loop below.
                  this.addObject(part);
                  this.partPoints.add(part);
               }
            }
         } else {
            // The segment branch has no second point; secondPoint stays null, so the rebinding
            // below is skipped as long as no preview point exists.
            secondPoint = null;
            IParametricCurveObject curve = (IParametricCurveObject)firstArg;
            if (this.partPoints.isEmpty()) {
               for(int i = 1; (double)i < (double)this.partCount; ++i) {
                  IPointObject part = SheetObjects.createEmptyPoint(sheet);
                  // On a segment the curve parameter i / partCount places the points, e.g. 1/3 and
                  // 2/3 for three parts.
                  part.setGlue(new CurveFixedPointGlue(curve, (double)i / (double)this.partCount));
                  this.addObject(part);
                  this.partPoints.add(part);
               }
            }
         }

         // Parent slot 1 of each part glue is the preview point; it is swapped for the chosen
         // point and the preview is removed. When the chosen point is the preview itself, the
         // preview stays.
         if (!this.partPoints.isEmpty() && secondPoint != this.previewPoint) {
            Iterator it = this.partPoints.iterator();

            while(it.hasNext()) {
               IPointObject part = (IPointObject)it.next();
               part.setParent(1, secondPoint);
            }

            this.removeObject(this.previewPoint);
         }

         Iterator it = this.partPoints.iterator();

         while(it.hasNext()) {
            IPointObject part = (IPointObject)it.next();
            this.pushArgument(part);
         }
      }

   }

   @Override
   protected void reset() {
      this.previewPoint = null;
      // The list is cleared in place rather than replaced, and partCount is left as it is.
      this.partPoints.clear();
      super.reset();
   }

   @Override
   protected String getTransactionName() {
      // Two argument levels name both points; one level names the segment with an empty second
      // slot.
      return this.getArgumentsDepth() == 2 ? ResourceHelper.formatMessage(this.undoDescription, this.getArgument(0, 0), this.getArgument(1, 0)) : ResourceHelper.formatMessage(this.undoDescription, this.getArgument(0, 0), "");
   }
}
