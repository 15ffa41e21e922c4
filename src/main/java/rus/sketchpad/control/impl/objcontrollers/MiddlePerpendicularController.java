/*
 * Builds the perpendicular bisector of a segment, either from an existing segment picked in one
 * click or from two points. When two points are used, the second is previewed live. The state
 * machine ends at once when the first step finds a segment; otherwise it moves on to a second
 * point step. On entering the second state, enterState creates a floating preview point and a line
 * glued to it. On finish it rebinds that line to the chosen point, builds it directly from two
 * given points, or builds it from the segment, and then pushes the line as the result. The
 * transient fields hold the preview and are cleared by reset.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.MiddlePointsTangentGlue;
import rus.sketchpad.model.impl.geom.lines.MiddleSegmentTangentGlue;

import filter.Filter;
import filter.SegmentFilter;

public class MiddlePerpendicularController extends AbstractFsmController {
   private final SmartPointStep firstStep;
   private final IInteractiveStep secondStep;
   /**
    * Null until the second state is entered; on finish it is either kept as the chosen point or
    * removed from the sheet.
    */
   private transient IPointObject previewPoint;
   private transient ILineObject perpendicularLine;

   public MiddlePerpendicularController() {
      super("middle-perpendicular", "undo.create.middle-perpendicular", true);
      this.firstStep = new SmartPointStep("segment-or-point", "controllers.middle-perpendicular.Point1", "cursors.middle-perpendicular.step1");
      // The first step also accepts segments; finding one fires CURVE_FOUND_EVENT, which is wired
      // below as a final transition.
      this.firstStep.setAdditionalCurveFilter(SegmentFilter.SEGMENT);
      this.secondStep = new SmartPointTool("second-point", "controllers.middle-perpendicular.Point2", "cursors.middle-perpendicular.step2", new IPreviewProvider() {
         public ICanvasObject getPreview() {
            return MiddlePerpendicularController.this.previewPoint;
         }
      }, new Filter() {
         public boolean evaluate(ICanvasObject o) {
            // The preview line is excluded so that the second point cannot be picked on the very
            // line that is glued to it.
            return MiddlePerpendicularController.this.notInArguments.evaluate(o) && o != MiddlePerpendicularController.this.perpendicularLine;
         }
      });
      this.setSteps(this.firstStep, this.secondStep);
      this.addTransition(this.firstStep, SmartPointStep.DONE_EVENT, this.secondStep);
      this.addFinalTransition(this.firstStep, SmartPointStep.CURVE_FOUND_EVENT);
      this.addFinalTransition(this.secondStep, AbstractStep.COMPLETED_EVENT);
      this.setArity(1);
   }

   @Override
   protected void enterState(Object state) {
      if (state == this.secondStep) {
         this.fixTargetFrame();
         ISheet sheet = this.getActiveSheet();
         IPointObject firstPoint = (IPointObject)this.getArgument(0, 0);
         this.previewPoint = SheetObjects.createEmptyPoint(sheet);
         this.addObject(this.previewPoint);
         this.perpendicularLine = SheetObjects.createLine(sheet, LineVariant.LINE);
         this.perpendicularLine.setGlue(new MiddlePointsTangentGlue(firstPoint, this.previewPoint));
         this.addObject(this.perpendicularLine);
      }

      if (this.isFinished()) {
         ISheet sheet = this.getActiveSheet();
         Object firstArg = this.getArgument(0, 0);
         if (firstArg instanceof IPointObject) {
            IPointObject firstPoint = (IPointObject)firstArg;
            IPointObject secondPoint = (IPointObject)this.getArgument(1, 0);
            // No preview line exists when the second state was never entered, so the line is built
            // straight from the two argument points.
            if (this.perpendicularLine == null) {
               this.perpendicularLine = SheetObjects.createLine(sheet, LineVariant.LINE);
               this.perpendicularLine.setGlue(new MiddlePointsTangentGlue(firstPoint, secondPoint));
               this.addObject(this.perpendicularLine);
            } else if (secondPoint != this.previewPoint) {
               // rebind the line from the preview point to the chosen point
               this.perpendicularLine.setParent(1, secondPoint);
               this.removeObject(this.previewPoint);
            }
         } else {
            // A segment was picked in the first step: the line is glued to the segment alone and
            // no preview objects exist.
            ILineObject segment = (ILineObject)firstArg;
            this.perpendicularLine = SheetObjects.createLine(sheet, LineVariant.LINE);
            this.perpendicularLine.setGlue(new MiddleSegmentTangentGlue(segment));
            this.addObject(this.perpendicularLine);
         }

         // Every finishing path pushes the line as the result.
         this.pushArgument(this.perpendicularLine);
      }

   }

   @Override
   protected void reset() {
      // Both transient fields are cleared before the base reset so the next run starts without a
      // stale preview; the null check on finish relies on this.
      this.previewPoint = null;
      this.perpendicularLine = null;
      super.reset();
   }

   @Override
   protected String getTransactionName() {
      // With two argument levels the message names both points; with one it names the segment and
      // fills the second slot with an empty string.
      return this.getArgumentsDepth() == 2 ? ResourceHelper.formatMessage(this.undoDescription, this.getArgument(0, 0), this.getArgument(1, 0)) : ResourceHelper.formatMessage(this.undoDescription, this.getArgument(0, 0), "");
   }

   @Override
   protected Collection getTuples(List list) {
      // Splits a flat selection into tuples: each line becomes a one-element tuple and each two
      // consecutive points become a pair, while other objects are skipped. For example, [segment,
      // A, B] gives [{segment}, {A, B}]. A trailing lone point, or a point followed by a non-point
      // as in [A, segment], makes the whole result empty.
      if (list.isEmpty()) {
         return Collections.EMPTY_LIST;
      } else {
         List result = new ArrayList(list.size());
         Iterator it = list.iterator();

         while(it.hasNext()) {
            ICanvasObject co = (ICanvasObject)it.next();
            if (co instanceof ILineObject) {
               ILineObject line = (ILineObject)co;
               result.add(new Object[]{line});
            } else if (co instanceof IPointObject) {
               IPointObject p1 = (IPointObject)co;
               if (!it.hasNext()) {
                  return Collections.EMPTY_LIST;
               }

               co = (ICanvasObject)it.next();
               if (!(co instanceof IPointObject)) {
                  return Collections.EMPTY_LIST;
               }

               result.add(new Object[]{p1, (IPointObject)co});
            }
         }

         return result;
      }
   }
}
