/*
 * Measures a ratio, taking either two segments or three points, and shows it as a live expression
 * text. The first step branches: finding a segment leads to a second segment step, otherwise the
 * run goes on to second and third point steps. Each branch ends in a final transition.
 * trySelection and getTuples accept a preselection of exactly those shapes. On finish, enterState
 * writes a ratio formula over the arguments' uids, optionally labels them, adds the text to the
 * sheet and pushes it. It also stores the undo text that getTransactionName returns.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.SmartPointStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

import filter.SegmentFilter;

public class RatioController extends AbstractFsmController {
   private final SmartPointStep firstStep;
   private final SmartPointTool secondStep;
   private final SmartPointTool thirdStep;
   private final FilteredTool secondSegmentStep;
   /**
    * Undo text built in enterState on finish; getTransactionName only returns it, so it has to be
    * set before the transaction is named.
    */
   private String resultText;
   /**
    * Segment filter shared by the first step, the second segment step and the preselection checks;
    * it is assigned in the static block at the end.
    */
   private static final SegmentFilter selectionFilter;

   public RatioController() {
      super("ratio", "undo.create.ratio", true);
      this.firstStep = new SmartPointStep("segment-or-point", "controllers.ratio.firstPointOrSegment", "cursors.ratio.step1");
      this.firstStep.setAdditionalCurveFilter(selectionFilter);
      this.secondStep = new SmartPointTool("second-point", "controllers.ratio.secondPoint", "cursors.ratio.step2", this.notInArguments) {
         {
            this.setTreatReleaseAsPressed(false);
         }
      };
      this.thirdStep = new SmartPointTool("third-point", "controllers.ratio.thirdPoint", "cursors.ratio.step3", this.notInArguments) {
         {
            this.setTreatReleaseAsPressed(false);
         }
      };
      // Only segments pass this filter, so both arguments of the segment branch are segments.
      this.secondSegmentStep = new FilteredTool("second-segment", "controllers.ratio.secondSegment", "cursors.ratio.step4", selectionFilter);
      this.setSteps(this.firstStep, this.secondStep, this.thirdStep, this.secondSegmentStep);
      this.addTransition(this.firstStep, SmartPointStep.DONE_EVENT, this.secondStep);
      this.addTransition(this.firstStep, SmartPointStep.CURVE_FOUND_EVENT, this.secondSegmentStep);
      this.addTransition(this.secondStep, AbstractStep.COMPLETED_EVENT, this.thirdStep);
      this.addFinalTransition(this.thirdStep, AbstractStep.COMPLETED_EVENT);
      this.addFinalTransition(this.secondSegmentStep, AbstractStep.COMPLETED_EVENT);
   }

   @Override
   protected boolean trySelection(ActionControllerEvent evt) {
      List<ICanvasObject> selected = this.getSheet().getSelection().list();
      // Exactly two segments or exactly three points go on to the base class; any other selection
      // returns false without calling it.
      if (selected.size() == 2 && selectionFilter.evaluate(selected.get(0)) && selectionFilter.evaluate(selected.get(1))) {
         return super.trySelection(evt);
      } else {
         return selected.size() == 3 && selected.get(0) instanceof IPointObject && selected.get(1) instanceof IPointObject && selected.get(2) instanceof IPointObject && super.trySelection(evt);
      }
   }

   @Override
   protected Collection getTuples(List list) {
      // Mirrors trySelection and keeps the list order: [A, B, C] gives the single tuple {A, B, C},
      // while [A, B] gives an empty result.
      List result = new ArrayList();
      if (list.size() == 2 && selectionFilter.evaluate((ICanvasObject)list.get(0)) && selectionFilter.evaluate((ICanvasObject)list.get(1))) {
         result.add(new Object[]{list.get(0), list.get(1)});
      } else if (list.size() == 3 && list.get(0) instanceof IPointObject && list.get(1) instanceof IPointObject && list.get(2) instanceof IPointObject) {
         result.add(new Object[]{list.get(0), list.get(1), list.get(2)});
      }

      return result;
   }

   @Override
   protected void enterState(Object state) {
      if (this.isFinished()) {
         ISheet sheet = this.getActiveSheet();
         Transaction2 transaction = this.getTransaction();
         TextObject textObject = SheetObjects.createExpression(sheet);
         ExpressionGlue glue = (ExpressionGlue)textObject.getGlue();
         Object arg1 = this.getArgument(0, 0);
         ConstructionDefaults constructionDefaults = this.getApplication().getConstructionDefaults();
         // The first argument decides the branch, because the segment step is reached only after a
         // segment was found.
         if (arg1 instanceof ILineObject) {
            // ratio of two segments
            ILineObject firstSegment = (ILineObject)arg1;
            ILineObject secondSegment = (ILineObject)this.getArgument(1, 0);
            String uid0 = firstSegment.getUid();
            String uid1 = secondSegment.getUid();
            // For segments with uids s1 and s2, this yields ratio( s1; s2 ).
            String expr = String.format("ratio( %s; %s )", uid0, uid1);

            try {
               glue.setScriptAndFormula(ScriptSource.ofExpression(expr));
            } catch (CantTransformSource e) {
               throw new RuntimeException("Code bug", e);
            }

            // Labels are stuck only when the defaults ask for measured objects to be
            // auto-labelled.
            if (constructionDefaults.getLabelTemplate().isAutoLabelMeasured()) {
               ModelHelpers.stickLabel(firstSegment, (Vector2D)null, Visibility.VISIBLE, sheet, transaction);
               ModelHelpers.stickLabel(secondSegment, (Vector2D)null, Visibility.VISIBLE, sheet, transaction);
            }

            this.resultText = ResourceHelper.formatMessage(this.undoDescription, firstSegment, secondSegment);
         } else {
            // ratio defined by three points
            IPointObject firstPoint = (IPointObject)this.getArgument(0, 0);
            IPointObject secondPoint = (IPointObject)this.getArgument(1, 0);
            IPointObject thirdPoint = (IPointObject)this.getArgument(2, 0);
            String uid0 = firstPoint.getUid();
            String uid1 = secondPoint.getUid();
            String uid2 = thirdPoint.getUid();
            String expr = String.format("ratio( %s ; %s ; %s )", uid0, uid1, uid2);

            try {
               glue.setScriptAndFormula(ScriptSource.ofExpression(expr));
            } catch (CantTransformSource e) {
               throw new RuntimeException("Code bug", e);
            }

            if (constructionDefaults.getLabelTemplate().isAutoLabelMeasured()) {
               ModelHelpers.stickLabel(firstPoint, firstPoint.getVector(), Visibility.VISIBLE, sheet, transaction);
               ModelHelpers.stickLabel(secondPoint, secondPoint.getVector(), Visibility.VISIBLE, sheet, transaction);
               ModelHelpers.stickLabel(thirdPoint, secondPoint.getVector(), Visibility.VISIBLE, sheet, transaction);
            }

            this.resultText = ResourceHelper.formatMessage(this.undoDescription, firstPoint, secondPoint, thirdPoint);
         }

         TextComponent2.ExpressionTemplate exprTemplate = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
         // A ratio has no unit, so the suffix is hidden and empty and the calculation format
         // applies instead of a distance format.
         glue.setShowSuffix(false);
         glue.setSuffix("");
         glue.setResultFormatPattern(exprTemplate.getCalculationFormat());
         this.addObject(textObject, sheet.getRootFrame());
         this.pushArgument(textObject);
         this.getTargetFrame().getPositioner().position(this.getViewCanvas(), textObject);
      }

   }

   @Override
   protected String getTransactionName() {
      // Returns the text stored by the most recent finish; it stays null until enterState has
      // handled a finish.
      return this.resultText;
   }

   static {
      selectionFilter = SegmentFilter.SEGMENT;
   }
}
