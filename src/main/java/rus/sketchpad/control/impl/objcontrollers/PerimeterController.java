/*
 * Measures the perimeter of an existing polygon or arc, or of a polygon clicked out point by
 * point, and places the result as a live expression text. setup rewires the inherited point steps.
 * The first click can either pick an existing polygon or arc, which ends the run at once, or start
 * placing points that loop until a break event. When the run is finished, buildPreview chooses the
 * measured object, creates a text whose formula refers to that object's uid, and pushes the text
 * as the result. getTransactionName names the undo step from the picked object or from the point
 * labels.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.FsmEvent;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.StepGroup;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;

import filter.ClassesFilter;

public class PerimeterController extends PolygonController {
   /**
    * Event raised by the step group when an existing polygon or arc is picked; it is bound to a
    * final transition, which keeps that case apart from point input.
    */
   private static final FsmEvent areaTarget = new FsmEvent("AREA");
   private final IInteractiveStep polygonOrArcStep = new FilteredTool("select-polygon-or-arc", "", "cursors.perimeter.step1", new ClassesFilter(IFilledPolygonObject.class, IArcObject.class));

   public PerimeterController() {
      super("perimeter", "undo.create.perimeter");
   }

   @Override
   protected void setup() {
      // The two inner steps of this group compete for the first click, and each inner completion
      // is translated into one group-level event.
      StepGroup polygonGroup = new StepGroup("point-or-polygon", (String)null, "cursors.perimeter.step1", this.polygonOrArcStep, this.firstStep);
      polygonGroup.addTransition(this.firstStep, AbstractStep.COMPLETED_EVENT, AbstractStep.COMPLETED_EVENT);
      polygonGroup.addTransition(this.polygonOrArcStep, AbstractStep.COMPLETED_EVENT, areaTarget);
      this.setSteps(polygonGroup, this.nextStep, this.nextStepAlt, this.enterKeyTrigger);
      this.addFinalTransition(polygonGroup, areaTarget);
      this.addTransition(polygonGroup, AbstractStep.COMPLETED_EVENT, this.nextStep);
      this.addTransition(this.nextStep, AbstractStep.COMPLETED_EVENT, this.nextStepAlt);
      this.addTransition(this.nextStepAlt, AbstractStep.COMPLETED_EVENT, this.enterKeyTrigger);
      // The enter-key step loops back to itself so that any number of further points can be added;
      // only BREAK_EVENT leaves it, and that ends the run.
      this.addTransition(this.enterKeyTrigger, AbstractStep.COMPLETED_EVENT, this.enterKeyTrigger);
      this.addFinalTransition(this.enterKeyTrigger, BreakWrapperStep.BREAK_EVENT);
      this.cursorLocked = true;
      // All point steps share the first-step cursor id; only the first step gets its own title,
      // and the later steps share the next-point title.
      this.firstStep.setCursorId("cursors.perimeter.step1");
      this.firstStep.setTitleId("controllers.perimeter.firstPoint");
      this.nextStep.setCursorId("cursors.perimeter.step1");
      this.nextStep.setTitleId("controllers.perimeter.nextPoint");
      this.nextStepAlt.setCursorId("cursors.perimeter.step1");
      this.nextStepAlt.setTitleId("controllers.perimeter.nextPoint");
      this.closingStep.setCursorId("cursors.perimeter.step1");
      this.closingStep.setTitleId("controllers.perimeter.nextPoint");
   }

   @Override
   protected ICanvasObject buildPreview(ICanvasObject preview) {
      if (this.isFinished()) {
         ISheet sheet = this.getActiveSheet();
         // an existing polygon or arc was picked, otherwise build the polygon from the points
         if (!(this.getArgument(0, 0) instanceof IPointObject)) {
            preview = (ICanvasObject)this.getArgument(0, 0);
         } else {
            preview = super.buildPreview(preview);
         }

         // The text starts at the origin and is moved by the target frame's positioner once it is
         // on the sheet.
         Vector2D pos = Vector2D.ZERO;
         TextObject textObject = SheetObjects.createExpression(sheet);
         textObject.setOrigin(pos);
         if (preview instanceof ILabelable && this.getApplication().getConstructionDefaults().getLabelTemplate().isAutoLabelMeasured()) {
            ModelHelpers.stickLabel((ILabelable)preview, (Vector2D)null, Visibility.VISIBLE, sheet, this.getTransaction());
         }

         // The formula names the measured object by uid, e.g. perimeter( u ) for an object whose
         // uid is u.
         String uid = preview.getUid();
         ExpressionGlue glue = (ExpressionGlue)textObject.getGlue();
         String expr = String.format("perimeter( %s )", uid);

         try {
            glue.setScriptAndFormula(ScriptSource.ofExpression(expr));
         } catch (CantTransformSource e) {
            throw new RuntimeException("Code bug");
         }

         TextComponent2.ExpressionTemplate exprTemplate = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
         glue.setShowSuffix(true);
         // A perimeter is a length: suffix and format come from the distance settings.
         glue.setSuffix(exprTemplate.getDistanceUnits());
         glue.setResultFormatPattern(exprTemplate.getDistanceFormat());
         // The text goes into the sheet's root frame rather than the target frame, and it is
         // pushed as an argument before it is positioned.
         this.addObject(textObject, sheet.getRootFrame());
         this.pushArgument(textObject);
         this.getTargetFrame().getPositioner().position(this.getViewCanvas(), textObject);
         // The measured object, not the text, is returned as the preview.
         return preview;
      }

      return super.buildPreview(preview);
   }

   @Override
   protected void postArgumentEvent(boolean stepCompleted, ICanvasObject obj) {
      // A point that arrives without completing its step, once more than three argument levels
      // exist, posts a break; this ends the point loop through the same final transition as the
      // enter key.
      if (obj instanceof IPointObject && !stepCompleted && this.getArgumentsDepth() > 3) {
         this.postEvent(BreakWrapperStep.BREAK_EVENT);
      }

   }

   @Override
   protected String getTransactionName() {
      // One argument level means an existing polygon or arc was picked.
      if (this.getArgumentsDepth() == 1) {
         ICanvasObject polygon = (ICanvasObject)this.getArgument(0, 0);
         return ResourceHelper.formatMessage(this.undoDescription, polygon);
      } else {
         List collectedArgs = new ArrayList();
         this.collectArguments(collectedArgs);
         // A closed input repeats the first point at the end; dropping it avoids naming that point
         // twice, so A, B, C, A gives the label string ABC.
         if (collectedArgs.get(0) == collectedArgs.get(collectedArgs.size() - 1)) {
            collectedArgs.remove(collectedArgs.size() - 1);
         }

         StringBuilder lb = new StringBuilder();
         Iterator iter = collectedArgs.iterator();

         while(iter.hasNext()) {
            Object arg = iter.next();
            // Non-point arguments are dropped, and point labels are concatenated with no
            // separator.
            if (!(arg instanceof IPointObject)) {
               iter.remove();
            } else {
               IPointObject point = (IPointObject)arg;
               lb.append(point.getLabel());
            }
         }

         return ResourceHelper.formatMessage(this.undoDescription, lb.toString());
      }
   }
}
