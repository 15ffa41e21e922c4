/*
 * Plots a parametric curve from two one-variable functions into a plot frame. The user picks a
 * first function, a second function that passes notInArguments, and then a frame. The frame step
 * completes on its own when enterState has already settled on a frame: with zero child frames of
 * the root a new plot frame is created, and with exactly one it is reused. On finishing, a
 * LocusObject glued with ParametricPlot(f1, f2) is set up from the construction-defaults template
 * and added to the resolved frame. getTuples pairs a flat selection into function pairs under the
 * same frame-count condition.
 */
package rus.sketchpad.control.impl.objcontrollers;

import filter.AndFilter;
import filter.ExactTypeFilter;
import frame.SketchFrameObject;
import locus.LocusFactory;
import locus.LocusObject;
import locus.ParametricPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.storage.ConstructionDefaults;

public class PlotFunctionsController extends AbstractFsmController {
  private final FilteredTool firstFunctionStep = new FilteredTool("function",
                                                    "controllers.parametric-plot.select-function-1",
                                                    "cursors.plot-function",
                                                    new ExactTypeFilter(IFunction1DObject.class));
  private final FilteredTool secondFunctionStep = new FilteredTool("function",
                                                    "controllers.parametric-plot.select-function-2",
                                                    "cursors.plot-function",
                                                    new AndFilter(new ExactTypeFilter(IFunction1DObject.class), notInArguments));

  private final IInteractiveStep frameStep = new PlotController.FrameSelectStep("frame", "controllers.parametric-plot.select-frame", "cursors.plot-frame") {
      @Override
      public void start() {
        super.start();
        // When enterState has already chosen a frame, that frame is pushed as this step's argument
        // and the step completes without waiting for a click.
        if(currentPlot != null) {
          pushArgument(currentPlot);
          postEvent(COMPLETED_EVENT);
        }
      }
    };

  /**
   * Frame chosen automatically for the frame step; null means the user has to pick one.
   */
  private transient SketchFrameObject currentPlot = null;

  public PlotFunctionsController() {
    super("component-parametric-plot", "undo.create.plot");
    setSteps(firstFunctionStep, secondFunctionStep, frameStep);
    addTransition(firstFunctionStep, AbstractStep.COMPLETED_EVENT, secondFunctionStep);
    addTransition(secondFunctionStep, AbstractStep.COMPLETED_EVENT, frameStep);
    addFinalTransition(frameStep, AbstractStep.COMPLETED_EVENT);
  }

  @Override
  protected void enterState(Object fromState) {
    // Cleared on every state change, so a frame chosen in an earlier run is not reused.
    currentPlot = null;
    if(getCurrentState() == frameStep) {
      final ISheet sheet = getSheet();
      final IFrameObject rootFrame = sheet.getRootFrame();
      final List frames = rootFrame.getFrames();
      // No frames: a new plot frame is created. More than one frame: currentPlot stays null and
      // the user picks.
      if(frames.isEmpty()) {
        currentPlot = PlotController.createPlotFrame(this, sheet, rootFrame);
      } else if(frames.size() == 1) {
        currentPlot = (SketchFrameObject)frames.get(0);
      }
    }
    if(isFinished()) {
      final IFunction1DObject f1 = (IFunction1DObject)getArgument(0, 0);
      final IFunction1DObject f2 = (IFunction1DObject)getArgument(1, 0);
      final SketchFrameObject plot = resolveTargetFrame();
      PlotController.ensureFrame(this, plot);
      // The factory is looked up by the key component-locus, and the cast assumes it is a
      // LocusFactory.
      final LocusFactory locusFactory = (LocusFactory)getApplication().getGlobalFactory().getFactory("component-locus");
      final String uid = locusFactory.createNextObjectUid(getActiveSheet());

      final ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();
      final LocusObject newLocus = new LocusObject(locusFactory, uid, null, null);
      newLocus.setGlue(new ParametricPlot(f1, f2));
      locusFactory.findTemplate(constructionDefaults, newLocus).setup(newLocus);
      addObject(newLocus, plot);
      pushArgument(newLocus);
    }
  }

  @Override
  protected Collection getTuples(final List l) {
    final IFrameObject frame = getSheet().getRootFrame();
    final List frames = frame.getFrames();
    // Example: the selection [f1, f2, g1, g2] with at most one frame yields two pairs. An empty or
    // odd-sized list, more than one frame, or any pair containing a non-function falls back to the
    // superclass.
    if((frames.isEmpty() || frames.size() == 1) &&
       !l.isEmpty() && l.size() % 2 == 0)
    {
      final List result = new ArrayList();
      for(final Iterator it = l.iterator(); it.hasNext();) {
        final ICanvasObject o1 = (ICanvasObject)it.next();
        final ICanvasObject o2 = (ICanvasObject)it.next();
        if((o1 instanceof IFunction1DObject) && (o2 instanceof IFunction1DObject)) {
          result.add(new Object[] { o1, o2 });
        } else {
          return super.getTuples(l);
        }
      }
      return result;
    } else {
      return super.getTuples(l);
    }
  }

  private SketchFrameObject resolveTargetFrame() {
    // The frame is read from index 0 of the third step's arguments, whether it was pushed
    // automatically or picked by the user.
    return PlotController.ensureFrame(this, getArgument(2, 0));
  }

  @Override
  protected String getTransactionName() {
    // Index 1 of the frame step's arguments is the entry pushed after the frame, which the
    // finished branch fills with the new locus.
    return ResourceHelper.formatMessage(undoDescription, getArgument(2, 1));
  }
}
