/*
 * Builds a regular polygon from two picked adjacent vertices in a two-step state machine, first
 * asking for the vertex count when the configured side count is zero or negative. handleAction
 * settles vertexCount before delegating to the base class. Entering the second step creates a free
 * preview point for the second vertex and pushes each derived vertex, every side and the filled
 * polygon as arguments. On finishing, objects built on the preview point are moved onto the point
 * actually picked. PreviewSource hands the shared preview field to the second step, and reset2
 * clears it.
 */
package rus.sketchpad.control.impl.objcontrollers;

import app.UiUtils;

import app.glue.RegularPolygonGlue;

import app.polygon.PointsGlue;

import glue.EmptyPointGlue;

import java.util.ArrayList;
import java.util.List;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.IPreviewProvider;
import rus.sketchpad.control.impl.fsm.steps.SmartPointTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.SpinnerDialog;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsSegmentGlue;

/**
 * Builds a regular polygon on two chosen adjacent vertices.
 */
public class RegularPolygonController extends AbstractFsmController {

  /**
   * Zero or a negative value makes handleAction ask the user for the vertex count on each action.
   */
  private final int sides;
  private int vertexCount;
  private boolean pending = false;
  private final IInteractiveStep firstStep;
  private final IInteractiveStep secondStep;
  private transient IPointObject preview;

  public RegularPolygonController(String cursor, String undoDescription, int sides)
      throws IllegalArgumentException {
    super(cursor, undoDescription);
    this.sides = sides;

    firstStep = new SmartPointTool("first", "controllers." + cursor + ".firstPoint", "cursors." + cursor + ".step1"); //$NON-NLS-1$ //$NON-NLS-2$
    secondStep = new SmartPointTool("second", "controllers." + cursor + ".secondPoint", //$NON-NLS-1$ //$NON-NLS-2$
        "cursors." + cursor + ".step2", new PreviewSource(), notInArguments); //$NON-NLS-1$ //$NON-NLS-2$
    setSteps(firstStep, secondStep);

    addTransition(firstStep, AbstractStep.COMPLETED_EVENT, secondStep);
    addFinalTransition(secondStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  public void handleAction(ActionControllerEvent event) {
    if (sides <= 0) {
      SpinnerDialog dlg = new SpinnerDialog(UiUtils.getRootFrame(),
          ResourceHelper.getString("controllers.regularpolygon.enter_n_title"), //$NON-NLS-1$
          ResourceHelper.getString("controllers.regularpolygon.enter_n"), 3, 99, 3, 1); //$NON-NLS-1$
      dlg.setVisible(true);
      // If the dialog is closed without OK, the controller is cancelled and the base handleAction
      // is never reached.
      if (dlg.wasOkPressed()) {
        vertexCount = (Integer)dlg.getReturnValue();
        super.handleAction(event);
      } else {
        cancel();
      }
    } else {
      vertexCount = sides;
      super.handleAction(event);
    }
  }

  @Override
  protected void enterState(Object state) {
    if (state == secondStep) {
      ISheet sheet = getActiveSheet();
      final IPointObject p1 = (IPointObject)getArgument(0, 0);
      Vector2D p1v = p1.getVector();

      // The preview point starts on the first vertex and is added to the sheet at once, so the
      // second step can show it through PreviewSource.
      preview = SheetObjects.createEmptyPoint(sheet);
      SheetObjects.glueToFreePosition(preview, p1v);
      preview.setGlue(new EmptyPointGlue());
      addObject(preview);
      IPointObject p2 = preview;
      
      List<IPointObject> pts = new ArrayList<IPointObject>();
      pts.add(p1);
      pts.add(p2);

      int z = p1.getZOrder() - 1;

      ILineObject side = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
      side.setGlue(new TwoPointsSegmentGlue(p1, p2));
      pushArgument(side);
      
      IPointObject lastPoint = p2;

      // Vertices from index 2 up to vertexCount minus one are derived from the first two by
      // RegularPolygonGlue using their index. For vertexCount 5 the loop adds indices 2, 3 and 4,
      // and each new vertex gets a segment back to the previous one.
      for (int i = 2; i < vertexCount; i++) {
        IPointObject newPt = SheetObjects.createEmptyPoint(sheet);
        newPt.setGlue(new RegularPolygonGlue(p1, p2, i, vertexCount));

        pushArgument(newPt);
        pts.add(newPt);
        
        if (lastPoint != null) {
          side = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
          side.setGlue(new TwoPointsSegmentGlue(newPt, lastPoint));
          pushArgument(side);
        }
        lastPoint = newPt;
      }
      
      // This closing side joins the first vertex to the last. With vertexCount 3 the sides come
      // out as p1-p2, p2-v2 and v2-p1.
      side = SheetObjects.createLine(sheet, LineVariant.SEGMENT);
      side.setGlue(new TwoPointsSegmentGlue(pts.get(0), lastPoint));
      pushArgument(side);

      IFilledPolygonObject poly = SheetObjects.createFilledPolygon(sheet);
      poly.setGlue(new PointsGlue(pts));
      pushArgument(poly);
    } else if (isFinished()) {
      IPointObject p2 = (IPointObject)getArgument(1, 0);

      // When the picked second point is not the preview point, every canvas-object argument that
      // refers to the preview is re-parented onto the picked point before the preview is removed.
      // When they are the same object, the preview point stays as the real second vertex and is
      // made visible.
      if (preview != null && p2 != preview) {
        List<Object> args = new ArrayList<Object>();
        collectArguments(args);
        for (Object arg: args) {
          if (arg instanceof ICanvasObject) {
            replaceParent((ICanvasObject)arg, preview, p2);
          }
        }
        removeObject(preview);
      } else {
        preview.setVisibility(Visibility.VISIBLE);
      }
    }
  }

  @Override
  protected String getTransactionName() {
    // The undo text is filled with the labels of the two picked vertices.
    return ResourceHelper.formatMessage(undoDescription,
        ((ILabelable)getArgument(0, 0)).getLabel(), ((ILabelable)getArgument(1, 0)).getLabel());
  }
  
  @Override
  public void reset2() {
    super.reset2();
    // Clearing the field after the base reset means the next run starts with no preview point
    // carried over.
    preview = null;
  }

  private final class PreviewSource implements IPreviewProvider {
    public ICanvasObject getPreview() {
      return preview;
    }
  }

}
