/*
 * Builds a square from two picked points once both point steps finish. A hidden quarter-turn
 * transformation tied to p1 maps p2 to a draft vertex. A hidden translation glued to p1 and p2
 * then moves the draft to a fourth vertex p4, and four segments join the vertices. The rotation,
 * draft and p4 go onto the argument stack, so getConstructionDescription can later read the four
 * point labels from it.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.steps.SmartPointStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.Geom;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.model.impl.geom.lines.TwoPointsLineSegmentGlue;
import rus.sketchpad.model.impl.geom.transformations.AffineTransformationFactory;
import rus.sketchpad.model.impl.geom.transformations.AffineTransformationObject;
import rus.sketchpad.model.impl.geom.transformations.FixedRotateGlue;
import rus.sketchpad.model.impl.geom.transformations.TranslateBy2PointsGlue;
import rus.sketchpad.model.impl.geom.transformed.NewTransformedObjectGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ConstructionDefaults.ModelRestrictionFor;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;

public class CubeBySideController extends BaseFSMController {
    private final SmartPointStep firstPointStep =
            new SmartPointStep("first-point", "controllers.cubebyside.firstPoint", "cursors.cubebyside.step1");

    /**
     * Only the second point step is given ONLY_UNIQUE; the first step is built without it.
     */
    private final SmartPointStep secondPointStep =
            new SmartPointStep("second-point", "controllers.cubebyside.secondPoint", "cursors.cubebyside.step2", ONLY_UNIQUE);

    /**
     * Wires a two-state machine: completing the first point moves to the second, and completing
     * the second finishes the controller, which is when afterStateChanged does its building.
     */
    public CubeBySideController() {
        super("cubebyside", "undo.create.cubebyside");

        setupSteps(firstPointStep, secondPointStep);
        addTransition(firstPointStep, AbstractFSMStep.COMPLETED, secondPointStep);
        addFinalTransition(secondPointStep, AbstractFSMStep.COMPLETED);
    }

    /**
     * Does nothing until the machine is finished; getArgument(0, 0) and getArgument(1, 0) read the
     * first value recorded by each of the two steps.
     */
    protected void afterStateChanged(Object step) {
        if (isFinished()) {
            IPointObject p1 = (IPointObject) getArgument(0, 0);
            IPointObject p2 = (IPointObject) getArgument(1, 0);

            AffineTransformationFactory tf = (AffineTransformationFactory)
                    getFactory("component-transformation");

            final ISheet sheet = getActiveSheet();

            // creating transform that allows point 2 to draw a square together w/ p1 :
            String transformUid = tf.createNextObjectUid(sheet);

            final ConstructionDefaults constructionDefaults = getApplication().getConstructionDefaults();
            ComponentStyle style = constructionDefaults.createTransformationStyle();
            CommonModelRestriction mr = constructionDefaults.createMR(ModelRestrictionFor.TRANSFORMATION_MODEL_RESTRICTION);

            // Both transformations share one style and model restriction; this one is anchored at
            // p1's position and gets its rule from FixedRotateGlue with an angle of PI/2.
            AffineTransformationObject transform = new AffineTransformationObject(
                    tf, transformUid, p1.getVector(), style, mr);
            transform.setGlue(new FixedRotateGlue(Math.PI / 2, p1));
            transform.setVisibility(Visibility.SUPERHIDDEN);

            // The rotation, the draft vertex and the fourth vertex are pushed as arguments, while
            // the second transform and the sides are only added; the description below
            // relies on the pushed points.
            pushArgument(transform);

            IPointObject draft = Geom.createPoint(sheet);
            draft.setGlue(new NewTransformedObjectGlue(p2, transform));
            // The draft takes the lower z-order of the two picked points, and p4 below takes the
            // lowest of three.
            draft.setZOrder(ModelHelpers.getMinZOrder(p1, p2));
            pushArgument(draft);

            // creating transform that allows p3 to draw the 3rd side of it
            transformUid = tf.createNextObjectUid(sheet);
            // The second transformation is anchored at the draft and glued to p1 and p2, and the
            // draft's image under it gives p4; because it is added rather than pushed, it is
            // absent from the argument list that the description reads.
            transform = new AffineTransformationObject(
                    tf, transformUid, draft.getVector(), style, mr);
            transform.setGlue(new TranslateBy2PointsGlue(p1, p2));
            transform.setVisibility(Visibility.SUPERHIDDEN);
            addObject(transform);

            IPointObject p4 = Geom.createPoint(sheet);
            p4.setGlue(new NewTransformedObjectGlue(draft, transform));
            p4.setZOrder(ModelHelpers.getMinZOrder(p1, p2, draft));
            pushArgument(p4);

            // Sides sit one below the lowest vertex z-order: if p1 is 5 and p2 is 7, draft and p4
            // both get 5 and every side gets 4.
            int zOrder = ModelHelpers.getMinZOrder(p1, p2, draft, p4) - 1;
            // The four sides run p1, p2, p4, draft and back to p1.
            connectPoints(sheet, p1, p2, zOrder);
            connectPoints(sheet, p2, p4, zOrder);
            connectPoints(sheet, draft, p4, zOrder);
            connectPoints(sheet, draft, p1, zOrder);
        }
    }

    /**
     * Creates one segment glued to the two points, so it follows them; the side is added to the
     * construction but not pushed as an argument.
     */
    private void connectPoints(ISheet sheet, IPointObject i1, IPointObject i2, int zOrder) {
        final ILineObject side = Geom.createLine(sheet, LineVariant.SEGMENT);
        side.setGlue(new TwoPointsLineSegmentGlue(i1, i2));
        side.setZOrder(zOrder);
        addObject(side);
    }

    /**
     * Collects all arguments, drops anything that is not a point and formats the undo message with
     * the first four labels; with the stack p1, p2, rotation, draft, p4, the rotation is removed
     * and the labels come out as p1, p2, draft, p4. Fewer than four points would make get throw
     * IndexOutOfBoundsException.
     */
    protected String getConstructionDescription() {
        List points = new ArrayList();
        collectArguments(points);
        for (Iterator iterator = points.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            if (!(object instanceof IPointObject)) {
                iterator.remove();
            }
        }
        return SketchpadResources.formatMessage(undoMessageId,
                ((ILabelable) points.get(0)).getLabel(),
                ((ILabelable) points.get(1)).getLabel(),
                ((ILabelable) points.get(2)).getLabel(),
                ((ILabelable) points.get(3)).getLabel());
    }
}
