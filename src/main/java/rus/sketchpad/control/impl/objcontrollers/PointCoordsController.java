/*
 * Shows a picked point's x and y as two expression texts tied to the point by its uid. The single
 * pick step finishes the command directly; enterState then builds both texts through
 * createCoordinateLabel and stores the undo name, which getTransactionName returns.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.undo.Transaction2;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.ConstructionDefaults;

public class PointCoordsController extends AbstractFsmController {

  private final FilteredTool pointStep = new FilteredTool("point",
      "controllers.point-coords.point", "cursors.point-coords.step1", IPointObject.class);

  /**
   * Undo name, computed when the command finishes; null before that.
   */
  private String label;

  public PointCoordsController() {
    super("point-coords", "undo.create.point-coords", true);
    setSteps(pointStep);
    addFinalTransition(pointStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object step) {
    if(this.isFinished()) {

      ISheet sheet = this.getActiveSheet();

      Transaction2 transaction = this.getTransaction();
      IPointObject point = (IPointObject)this.getArgument(0, 0);

      String uid = point.getUid();

      ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();

      // Example: for uid p the formulas are "getX(p)" and "getY(p)".
      createCoordinateLabel(sheet, transaction, point, constructionDefaults, String.format("getX(%1$s)", uid));
      createCoordinateLabel(sheet, transaction, point, constructionDefaults, String.format("getY(%1$s)", uid));

      label = ResourceHelper.formatMessage(this.undoDescription, point);
      
    }
  }

  private void createCoordinateLabel(ISheet sheet, Transaction2 transaction, IPointObject point, ConstructionDefaults constructionDefaults, String formula) {
    TextObject txt = SheetObjects.createExpression(sheet);
    ExpressionGlue glue = (ExpressionGlue)txt.getGlue();
    try {
      glue.setScriptAndFormula(ScriptSource.ofExpression(formula));
    } catch (CantTransformSource ex) {
      throw new RuntimeException("Code bug", ex);
    }
    // Runs once per coordinate text, so when auto labeling is on, stickLabel is called twice for
    // the same point.
    if(constructionDefaults.getLabelTemplate().isAutoLabelMeasured())
      ModelHelpers.stickLabel(point, point.getVector(), Visibility.VISIBLE, sheet, transaction);

    TextComponent2.ExpressionTemplate t = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();

    // No units suffix; both coordinates use the template's distance format.
    glue.setShowSuffix(false);
    glue.setResultFormatPattern(t.getDistanceFormat());

    // The text is added to the root frame but placed with the target frame's positioner.
    this.addObject(txt, sheet.getRootFrame());
    // Each pushed text becomes a command argument, after the point.
    this.pushArgument(txt);

    this.getTargetFrame().getPositioner().placeObject(this.getViewCanvas(), txt);
  }

  @Override
  protected String getTransactionName() {
    return label;
  }

}
