/*
 * Creates a live trace in two steps: the user picks a driver point glued to a curve, then a pen
 * object that depends on that point and is drawn by a LineRenderer. On finishing, enterState
 * builds a TordeLiaObject with a default curve style and a CommonModelRestriction whose five flags
 * are all true. It gives the object a TraceGlue over the driver and the pen, with the parameter
 * range taken from the driver's curve. The pen filter reads the first step's argument, so it only
 * works once the driver step has pushed the driver.
 */
package rus.sketchpad.control.impl.objcontrollers;

import filter.ExactTypeFilter;
import filter.Filter;
import glue.CurveGlue;
import tordelia.TordeLiaFactory;
import tordelia.TordeLiaObject;
import tordelia.TraceGlue;
import app.selnonia.CommonModelRestriction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.DefaultStyles;

public class TordeLiaController extends AbstractFsmController {
  private static final Log log = LogFactory.getLog(TordeLiaController.class);

  private final FilteredTool driverStep = new FilteredTool(
    "select-driver", "controllers.live-trace.select-driver", "cursors.live-trace-driver",
    new ExactTypeFilter(IPointObject.class) {
      @Override
      public boolean evaluate(ICanvasObject object) {
        return super.evaluate(object) && object.getGlue() instanceof CurveGlue;
      }
    });
  private final FilteredTool penStep = new FilteredTool(
    "select-pen", "controllers.live-trace.select-pen", "cursors.live-trace-pen",
    new Filter() {
      public boolean evaluate(ICanvasObject object) {
        // Reads the driver from index 0 of step 0. Objects that are not geometric or do not depend
        // on the driver are rejected before the renderer check.
        if(object instanceof IGeomObject &&
           ModelHelpers.doesDependsOn(object, (IPointObject)getArgument(0, 0)))
        {
          return object.getFactory().getRenderer(object) instanceof LineRenderer;
        } else
          return false;
      }
    });

  public TordeLiaController() {
    super("live-trace");
    setSteps(driverStep, penStep);
    addTransition(driverStep, AbstractStep.COMPLETED_EVENT, penStep);
    addFinalTransition(penStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object fromState) {
    if(isFinished()) {
      final IPointObject parent = (IPointObject)getArgument(0, 0);
      final IGeomObject penCurve = (IGeomObject)getArgument(1, 0);
      // checked above
      assert ModelHelpers.doesDependsOn(penCurve, parent);

      final TordeLiaFactory factory = (TordeLiaFactory)getApplication().getGlobalFactory().getFactory("component-live-trace");
      final String uid = factory.createNextObjectUid(getActiveSheet());

      final TordeLiaObject newTrace = new TordeLiaObject(factory, uid,
                                                           (CurveStyle)DefaultStyles.getInstance().createDefaultStyle(CurveStyle.class),
                                                           new CommonModelRestriction(true, true, true, true, true));
      TraceGlue glue = new TraceGlue(parent, penCurve);
      final CurveGlue parentGlue = (CurveGlue)parent.getGlue();
      final IParametricCurveObject parentCurve = parentGlue.getCurve();
      // Finite curve bounds are used as they are. An infinite bound is replaced by one unit on
      // either side of the driver's current parameter; for example, parameter 2.5 on an unbounded
      // curve gives the range 1.5 to 3.5.
      if(!Double.isInfinite(parentCurve.getRangeLower())) {
        glue.setMinT(parentCurve.getRangeLower());
      } else {
        glue.setMinT(parentGlue.getParameter() - 1.0);
      }
      if(!Double.isInfinite(parentCurve.getRangeUpper())) {
        glue.setMaxT(parentCurve.getRangeUpper());
      } else {
        glue.setMaxT(parentGlue.getParameter() + 1.0);
      }

      newTrace.setGlue(glue);

      addObject(newTrace, getTargetFrame());
      pushArgument(newTrace);
    }
  }

  @Override
  protected String getTransactionName() {
    // The undo entry is named after index 1 of the pen step's arguments, the entry pushed after
    // the pen, which the finished branch fills with the new trace.
    return ResourceHelper.formatMessage(undoDescription, getArgument(1, 1));
  }
}
