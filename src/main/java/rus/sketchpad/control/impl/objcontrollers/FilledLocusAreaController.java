/*
 * Turns a picked plot locus into a filled area. The only step accepts objects that are exactly
 * LocusObject and whose glue is a PlotGlue, and finishing it makes enterState build the area. The
 * area spans the x range of the frame of the locus owner's space and is pushed as the new
 * argument. createFilledArea creates the area through the "component-area" factory, glues it to
 * the locus and tints it from the locus color.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.geom.Rectangle2D;

import locus.LocusObject;
import locus.PlotGlue;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.geom.cag.AreaComponent;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;
import rus.sketchpad.model.impl.geom.cag.FilledLocusGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.LocusStyle;
import richtext.RichText;
import filter.ExactTypeFilter;

public class FilledLocusAreaController extends AbstractFsmController {
    private final FilteredTool locusStep = new FilteredTool
            ("locus",
                    "controllers.filled-locus-area.plot",
                    "cursors.filled-locus-area",
                    new ExactTypeFilter(LocusObject.class) {
                        @Override
                        public boolean evaluate(ICanvasObject object) {
                            // The exact-type check alone would also accept loci with other glues,
                            // so the PlotGlue test narrows the step to plotted loci.
                            return super.evaluate(object) && object.getGlue() instanceof PlotGlue;
                        }
                    }
            );

    public FilledLocusAreaController() {
        super("component-filled-locus-area", "undo.create.filled-locus-area", true);
        setSteps(locusStep);
        addFinalTransition(locusStep, AbstractStep.COMPLETED_EVENT);
    }

    @Override
    protected void enterState(Object event) {
        if (isFinished()) {
            final LocusObject locus = (LocusObject)getArgument(0, 0);
            // The fill covers the frame's horizontal extent, so a frame running from x = -5 to x =
            // 5 gives parameters -5 and 5.
            final Rectangle2D frame = locus.getOwner().getSpace().getFrame();
            pushArgument(createFilledArea(locus, frame.getX(), frame.getMaxX()));
        }
    }

    @Override
    protected String getTransactionName() {
        // The locus (first element of the first tuple) is the message argument; the second element
        // is the click point or, when the locus came from the selection, the new area.
        return ResourceHelper.formatMessage("undo.create.filled-locus-area",
                getArgument(0, 0));
    }

    private IAreaObject createFilledArea(final LocusObject locus, final double startParam, final double endParam) {
        // The area's uid and the area itself come from the factory registered under
        // "component-area".
        final AreaComponent factory = (AreaComponent)getFactory("component-area");

        final String uid = factory.createNextObjectUid(getActiveSheet());
        final ConstructionDefaults settings = getApplication().getConstructionDefaults();
        final AreaGlue area = new AreaGlue(factory, uid, RichText.EMPTY, null, null);

        final FilledLocusGlue glue = new FilledLocusGlue(locus);
        // The fill is bounded by start and end parameters and uses the fixed baseline value 0,
        // since useFrameBaseline is switched off.
        glue.setStartParam(startParam);
        glue.setEndParam(endParam);
        glue.setAutoAdjustFrame(true);
        glue.setBaseLine(0);
        glue.setFillDown(true);
        glue.setUseFrameBaseline(false);
        // The filled-area template is applied to the new area before its glue is attached.
        settings.getFilledTemplate().setup(area);
        area.setGlue(glue);

        final LocusStyle lss = (LocusStyle)locus.getStyle();
        // The fill color is derived from the locus's own color through withAlpha with 51; the cast
        // assumes the locus style is a LocusStyle.
        area.getStyle().setPaletteColor(RenderUtils.withAlpha(lss.getColor(), 51));

        return area;
    }
}
