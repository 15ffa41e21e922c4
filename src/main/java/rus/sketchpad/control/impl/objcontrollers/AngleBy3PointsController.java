/*
 * Builds a measured-angle text on the sheet from three points picked in turn: the three
 * SmartPointTool steps are chained by COMPLETED events, and the third one finishes the command.
 * Once finished, enterState reads one point from each step's arguments, optionally labels them,
 * and creates an expression object whose formula refers to the points by uid. The text is added to
 * the root frame, pushed as an argument and placed on the view canvas.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

public class AngleBy3PointsController extends AbstractFsmController {

  private final SmartPointTool firstPointStep = new SmartPointTool("first-point",
      "controllers.angleby3points.firstPoint", "cursors.angleby3points.step1");

  /**
   * The second and third steps also receive notInArguments, which the first step does not.
   */
  private final SmartPointTool secondPointStep = new SmartPointTool("second-point",
      "controllers.angleby3points.secondPoint", "cursors.angleby3points.step2", notInArguments);

  private final SmartPointTool thirdPointStep = new SmartPointTool("third-point",
      "controllers.angleby3points.thirdPoint", "cursors.angleby3points.step3", notInArguments);

  public AngleBy3PointsController() {
    super("angleby3points", "undo.create.angleby3points");
    setSteps(firstPointStep, secondPointStep, thirdPointStep);
    addTransition(firstPointStep, AbstractStep.COMPLETED_EVENT, secondPointStep);
    addTransition(secondPointStep, AbstractStep.COMPLETED_EVENT, thirdPointStep);
    addFinalTransition(thirdPointStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object step) {
    // Does nothing until the final transition has fired; the intermediate states need no work
    // here.
    if(this.isFinished()) {
      ISheet sheet = this.getActiveSheet();
      // getArgument(n, 0) is the first object picked in step n, so the three points come in
      // picking order.
      IPointObject point1 = (IPointObject)this.getArgument(0, 0);
      IPointObject point2 = (IPointObject)this.getArgument(1, 0);
      IPointObject point3 = (IPointObject)this.getArgument(2, 0);

      ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();

      // The labels are made within the command's transaction, the same one the rest of the command
      // uses.
      if(constructionDefaults.getLabelTemplate().isAutoLabelMeasured()) {
        Transaction2 transaction = this.getTransaction();
        ModelHelpers.stickLabel(point1, point1.getVector(), Visibility.VISIBLE, sheet, transaction);
        ModelHelpers.stickLabel(point2, point2.getVector(), Visibility.VISIBLE, sheet, transaction);
        ModelHelpers.stickLabel(point3, point3.getVector(), Visibility.VISIBLE, sheet, transaction);
      }

      TextObject txt = SheetObjects.createExpression(sheet);

      String uid1 = point1.getUid();
      String uid2 = point2.getUid();
      String uid3 = point3.getUid();

      ExpressionGlue glue = (ExpressionGlue)txt.getGlue();

      TextComponent2.ExpressionTemplate t = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();

      try {
        // Picks the formula by the expression template's angle units: RADIAN gives angle, anything
        // else gives deg180, and both are wrapped in abs. With uids p1, p2 and p3 in radians the
        // text is "abs( angle ( p1; p2; p3 ) )".
        glue.setScriptAndFormula(ScriptSource.ofExpression(String.format(AngleMU.RADIAN == t.getAngleUnits() ? "abs( angle ( %1$s; %2$s; %3$s ) )" : "abs( deg180 ( %1$s; %2$s; %3$s ) )", uid1, uid2, uid3)));
      } catch (CantTransformSource ex) {
        // The formula is built from a fixed template, so a transform failure is treated as a
        // programming error and thrown as Error.
        throw new Error("Code bug");
      }
      glue.setShowSuffix(true);
      // The suffix and number format come from the workbook's expression template, whereas the
      // labeling switch above comes from the application's construction defaults.
      glue.setSuffix(t.getAngleUnits().getLocalizedNotation());
      glue.setResultFormatPattern(t.getAngleFormat());

      this.addObject(txt, sheet.getRootFrame());
      // Pushing the text makes it one of the command's arguments, after the three points.
      this.pushArgument(txt);

      sheet.getRootFrame().getPositioner().placeObject(this.getViewCanvas(), txt);
    }
  }

  @Override
  protected String getTransactionName() {
    // The undo name is formatted with the three picked points.
    return ResourceHelper.formatMessage(this.undoDescription,
        this.getArgument(0, 0), this.getArgument(1, 0), this.getArgument(2, 0));
  }
}
