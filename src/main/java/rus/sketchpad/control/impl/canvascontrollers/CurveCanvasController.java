/*
 * Draws and hit-tests a curve object, either as a smoothed screen path or as separate node dots,
 * and marks special points on it with small circular handles. The screen path, its bounds, the
 * handle list and the domain-analysis result are cached together. The object's state listener and
 * the owner's space listener clear them through invalidate, and getPath rebuilds them on demand.
 * Handles come from one of two sources: a function plot gets them from gaps in the node list and
 * from point elements of the analysed function, and a parametric plot gets them from where the
 * coordinate functions' domains meet the visible frame.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import functions.AnalyticFunction;
import functions.ScalarFunction;
import app.math.interval.Interval;
import app.math.interval.IntervalRelation;
import locus.LocusFactory;
import locus.LocusObject;
import locus.ParametricPlot;
import locus.PlotBase;
import locus.PlotGlue;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.expressions.analyze.algorithms.ElementCollector;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineRenderer;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.BaseRenderer;
import rus.sketchpad.view.renderers.EmptySnapshot;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.CurveStyle;
import rus.sketchpad.view.styles.LocusStyle;
import interval.transform.EmptySet;

/**
 * Controller for 2-dimensional curve canvas objects,
 * e.g. <tt>Locus</tt>.
 */
public class CurveCanvasController extends AbstractCanvasController implements IObjectStateListener, LineRenderer, SpaceListener
{
// ------------------------------ FIELDS ------------------------------

    private static final Log log = LogFactory.getLog(CurveCanvasController.class);

    /**
     * Returned when a point falls outside the curve's slightly inflated bounds, so such points
     * rank as infinitely far in proximity class 2.
     */
    public static final ProximityDistance FAR_PROXIMITY = new ProximityDistance(Double.MAX_VALUE, 2);

    /**
     * These shared shapes are repositioned with setFrame/setRect before each fill or draw, so
     * their initial geometry never shows.
     */
    private static final Ellipse2D HANDLE_ELLIPSE = new Ellipse2D.Double(1.0, 1.0, 6.0, 6.0);
    private static final Rectangle2D POINT_RECT = new Rectangle2D.Double(1.0, 1.0, 2.0, 2.0);
    private static final BasicStroke HANDLE_STROKE = new BasicStroke(1.5f);

    private transient GeneralPath cachedPath = null;
    private transient Rectangle2D cachedBounds = null;
    private transient IntervalRelation undefinitionArea = null;

    /**
     * <tt>false</tt> when the last domain analysis failed;
     * then the warning is not reported again.
     */
    private boolean areaDefined = true;
    /**
     * Screen-space HandlePoint entries. Null means not yet computed, and an empty list means
     * computed with nothing to show. Cleared by invalidate.
     */
    private transient List handles = null;
    /**
     * Static, so the too-complex-domain warning is shown at most once across every instance, not
     * once per curve.
     */
    private static boolean warned = false;

// --------------------------- CONSTRUCTORS ---------------------------

    public CurveCanvasController(LocusFactory factory, LocusObject object)
    {
        // Registering here means any change to the curve object clears the cached path and handles
        // through invalidate.
        super(factory, object);
        object.addStateChangeListener(this);
    }

// ------------------------ INTERFACE METHODS ------------------------

    @Override
    public boolean intersectsScreenArea(ISheet sheet, ViewCanvas canvas, Rectangle screenRect)
    {
        LocusObject curve = (LocusObject) object;
        // Uses the cached screen path, so the test runs against the same geometry that paint
        // draws.
        GeneralPath path = getPath(curve, curve.getOwner().getSpace());
        return PathGeometry.pathIntersects(path, screenRect);
    }

    @Override
    public ProximityDistance proximityAt(ISheet sheet, ViewCanvas canvas, Vector2D point)
    {
        LocusObject curve = (LocusObject) object;
        // The bounds are widened by 0.05 before the containment test. A point outside that box
        // skips the distance computation and gets FAR_PROXIMITY.
        if (GeometryHelper.inflated(curve.getCurve().getBounds(), 0.05).contains(point.x, point.y))
            return new ProximityDistance(curve.getCurve().ldistance(point), 2);
        else
            return FAR_PROXIMITY;
    }

    public int getProximityClass()
    {
        return 2;
    }

// ------------------------ CANVAS METHODS ------------------------


// --------------------- Interface LineRenderer ---------------------


    public ShapeRenderer createRenderer(LocusObject curve, CanvasStyle appearance, Rectangle2D clipRect)
    {
        // The curve data and the glue come from this controller's own object, while the
        // connect-nodes flag comes from the style of the passed-in curve.
        LocusObject unit = (LocusObject) object;
        CurveStyle appearance1 = (CurveStyle) appearance;
        Locus curve1 = unit.getCurve();
        boolean connectNodes = ((LocusStyle) curve.getStyle()).isConnectNodes();
        if (connectNodes && !curve1.isEmpty())
        {
            PlotBase glue = (PlotBase) unit.getGlue();
            GeneralPath screenPath = PathGeometry.buildPath(unit.getCurve(), glue.getSmoothness());
            return new rus.sketchpad.view.renderers.PathShapeRenderer(screenPath, appearance1);
        }

        // Unconnected or empty curves get the shared empty renderer instead of a path renderer.
        return EmptySnapshot.EMPTY;
    }

    public void paint(ISheet sheet, LocusObject object, Graphics2D graphics,
                      PaintContext paintContext, BoundsContext boundsContext)
    {
        LocusObject unit = (LocusObject) this.object;
        LocusStyle appearance = (LocusStyle) unit.getStyle();
        BaseRenderer.applyStyle(paintContext, appearance, graphics);
        // The space comes from the passed-in object's owner, while the curve and style come from
        // this controller's object.
        ISpace space = object.getOwner().getSpace();

        Color sheetBackgroundColor = sheet.getSettings().getBackgroundColor();
        Locus curve = unit.getCurve();
        boolean connectNodes = appearance.isConnectNodes();
        if (connectNodes)
        {
            // Draw with pure stroke control; the previous hint is restored afterwards.
            Object prevHintValue = graphics.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            // Pure stroke control keeps the curve's subpixel geometry. The finally block puts back
            // whatever hint was set before, even if drawing throws.
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            try
            {
                if (!curve.isEmpty())
                {
                    GeneralPath screenPath = getPath(unit, space);
                    // Drawing selection draws the path three times: a very thick pass in the paint
                    // colour, then a thick pass in the sheet background colour, then the normal
                    // stroke in the style colour. This leaves a coloured outline with a
                    // background-coloured gap around the curve.
                    if (paintContext.isSelected() && !paintContext.isTracing())
                    {
                        graphics.setColor(paintContext.toPaintColor(appearance.getColor()));
                        graphics.setStroke(RenderUtils.VERY_THICK_STROKE);
                        graphics.draw(screenPath);
                        graphics.setColor(sheetBackgroundColor);
                        graphics.setStroke(RenderUtils.THICK_STROKE);
                        graphics.draw(screenPath);
                        graphics.setColor(appearance.getColor());
                        graphics.setStroke(RenderUtils.NORMAL_STROKE);
                    }
                    // For an empty curve getPath is never reached here, so the handles field may
                    // still be null and the check below skips drawing them.
                    graphics.draw(screenPath);
                }

                // Now paint handle points
                if (null != handles && !handles.isEmpty())
                {
                    drawHandles(graphics, appearance);
                }
            }
            finally
            {
                graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, prevHintValue);
            }
        }
        else // not connectNodes
        {
            // Without connection, each non-empty node becomes a filled 2x2 square centred on its
            // screen position, and empty nodes are skipped.
            for (LocusNode node = curve.getFirstNode(); null != node; node = node.getNext())
            {
                if (!node.isEmpty())
                {
                    Point2D screen = space.toScreen(node.getPoint());
                    POINT_RECT.setRect(screen.getX() - 1.0, screen.getY() - 1.0, 2.0, 2.0);
                    graphics.fill(POINT_RECT);
                }
            }
        }
    }

    private void drawHandles(Graphics2D graphics, CurveStyle appearance)
    {
        for (Iterator iterator = getHandles().iterator(); iterator.hasNext();)
        {
            HandlePoint point = (HandlePoint) iterator.next();
            drawHandle(graphics, point.point, appearance, point.open);
        }
    }

    /**
     * Sets the field to the immutable empty list before any analysis. Branches that add nothing
     * therefore still leave a computed, empty result, and the analysis is not repeated until
     * invalidate.
     */
    private List getHandles()
    {
        if (null != this.handles)
            return this.handles;

        this.handles = Collections.EMPTY_LIST;
        IGlue schema = ((LocusObject) object).getGlue();
        List parents = schema.getParents();
        if (schema instanceof PlotGlue)
        {
            // Only plots whose first parent is a UnivariateScalarFunction get analysed handles.
            // Any other PlotGlue keeps the empty list.
            if (parents.get(0) instanceof UnivariateScalarFunction)
            {
                handles = new ArrayList();
                addAnalyzedHandles();
            }
        }
        else if (schema instanceof ParametricPlot)
        {
            addIntersectionHandles();
        }

        return handles;
    }

    /**
     * Works in two passes. First it scans node triples for gaps, collecting discontinuity handles
     * and noting gaps that close on the same point. Then it adds handles for point elements of the
     * function analysed over the visible x range, skipping those noted points. Example: nodes
     * (1,2), empty, (1,5) give two handles at those points. Nodes (1,2), empty, (1,2) record
     * (1,2), and a later point element at x=1 with value 2 is skipped.
     */
    private void addAnalyzedHandles()
    {
        ISpace space = ((LocusObject) this.object).getOwner().getSpace();
        Rectangle2D visibleRect = space.getFrame();
        List pointNodes = new ArrayList();
        // The loop stops when fewer than three nodes remain, so a curve of zero to two nodes
        // yields no gap handles.
        for (LocusNode n1 = ((LocusObject) object).getCurve().getFirstNode();
             null != n1 && null != n1.getNext() && null != n1.getNext().getNext(); n1 = n1.getNext())
        {
            LocusNode n2 = n1.getNext();
            LocusNode n3 = n2.getNext();

            // Check if sequential nodes define a "holed" point
            if (!n1.isEmpty() && n2.isEmpty() && !n3.isEmpty())
            {
                Vector2D x1 = n1.getPoint();
                Vector2D x3 = n3.getPoint();
                // Abscissas and ordinates are compared with a 1e-10 tolerance rather than exact
                // equality.
                if (Math.abs(x1.x - x3.x) < 1.0e-10)
                {
                    // Holed point at coinciding abscissas
                    if (Math.abs(x1.y - x3.y) < 1.0e-10)
                    {
                        // Similar ordinates - regular point
                        pointNodes.add(x1);
                    }
                    else
                    {
                        // Discontinuity. Add attached handles.
                        handles.add(new HandlePoint(space.toScreen(x1), false));
                        // Gap handles are created with open=false, so drawHandle fills them white
                        // with an outline in the curve colour.
                        handles.add(new HandlePoint(space.toScreen(x3), false));
                    }
                }
            }
        }

        UnivariateScalarFunction function =
                (UnivariateScalarFunction) ((LocusObject) object).getGlue().getParents().get(0);

        AnalyticFunction expr = function.analyzedFunction(visibleRect.getMinX(), visibleRect.getMaxX());
        // Analysis may fail
        if (null == expr)
        {
            // A failed analysis discards every handle, including gap handles already added in the
            // first pass.
            handles = Collections.EMPTY_LIST;
            return;
        }

        List elements = ElementCollector.collectAll(expr.getElements());
        for (Iterator it = elements.iterator(); it.hasNext();)
        {
            ScalarFunction closedForm = (ScalarFunction) it.next();
            // Only point elements become handles
            app.domain.Interval element = closedForm.getElement();
            // Only elements whose domain is a single point give a handle. The handle's y value is
            // the element evaluated at that point.
            if (!element.isPoint())
                continue;

            Vector2D discontinuity = new Vector2D(element.getLow(),
                                                  closedForm.eval(Double.valueOf(element.getLow())).doubleValue());

            // Skip points that coincide with distinctly defined points
            Point2D d = space.toScreen(discontinuity);
            boolean regular = true;
            for (Iterator regulars = pointNodes.iterator(); regulars.hasNext();)
            {
                Vector2D r = (Vector2D) regulars.next();
                if (Math.abs(r.x - discontinuity.x) < 1.0e-10 && Math.abs(r.y - discontinuity.y) < 1.0e-10)
                {
                    regular = false;
                    break;
                }
            }

            // Analysed point handles use open=true, so they are filled solid in the curve colour.
            if (regular)
                handles.add(new HandlePoint(d, true));
        }
    }

    private void addIntersectionHandles()
    {
        ParametricPlot glue = (ParametricPlot) ((LocusObject) object).getGlue();
        ISpace space = ((LocusObject) object).getOwner().getSpace();
        Locus curve = ((LocusObject) object).getCurve();
        IFunction1DObject realX = glue.getFunctionX();
        IFunction1DObject realY = glue.getFunctionY();

        // If either coordinate function's domain cannot be analysed, the method returns and
        // handles stays the empty list set by getHandles.
        IntervalRelation xDefinition = analyzeDomain(realX);
        IntervalRelation yDefinition = analyzeDomain(realY);
        if (null == xDefinition || null == yDefinition)
            return;

        this.handles = new ArrayList();

        Rectangle2D frame = space.getFrame();
        // The x domain is clipped to the frame's horizontal range and the y domain to its vertical
        // range. Each resulting interval is then treated as a parameter range on the curve.
        Collection xIntes = xDefinition.intersection(Interval.of(frame.getMinX(), frame.getMaxX()));
        Collection yIntes = yDefinition.intersection(Interval.of(frame.getMinY(), frame.getMaxY()));
        for (Iterator it = xIntes.iterator(); it.hasNext();)
        {
            Interval interval = (Interval) it.next();
            Vector2D v1 = findBoundaryVector(curve, interval, true);
            Vector2D v2 = findBoundaryVector(curve, interval, false);
            // A left-end handle is added whenever a curve point is found. A right-end handle is
            // added only if that point lies inside the frame.
            if (null != v1)
                handles.add(new HandlePoint(space.toScreen(v1), interval.isLeftOpen()));
            if (null != v2 && frame.contains(v2.getX(), v2.getY()))
                handles.add(new HandlePoint(space.toScreen(v2), interval.isRightOpen()));
        }

        for (Iterator it = yIntes.iterator(); it.hasNext();)
        {
            Interval interval = (Interval) it.next();
            Vector2D v1 = findBoundaryVector(curve, interval, true);
            Vector2D v2 = findBoundaryVector(curve, interval, false);
            if (null != v1)
                handles.add(new HandlePoint(space.toScreen(v1), interval.isLeftOpen()));
            if (null != v2 && frame.contains(v2.getX(), v2.getY()))
                handles.add(new HandlePoint(space.toScreen(v2), interval.isRightOpen()));
        }
    }

    /**
     * Looks up the curve point at a domain endpoint, stepping outward when the curve has no point
     * there. It tries the exact value, then the adjacent double, then offsets of 1e-9 and 1e-7.
     * Example with a left end of 2.0: it tries 2.0, the largest double below 2.0, 2.0-1e-9 and
     * 2.0-1e-7. It returns null if all four miss.
     */
    private static Vector2D findBoundaryVector(Locus curve, Interval domain, boolean low)
    {
        Vector2D vector;
        if (low)
        {
            vector = curve.vector(domain.getLeft());
            if (null == vector)
            {
                vector = curve.vector(ChoiceFormat.previousDouble(domain.getLeft()));
                if (null == vector)
                {
                    vector = curve.vector(domain.getLeft() - 1.0e-9);
                    if (null == vector)
                        vector = curve.vector(domain.getLeft() - 1.0e-7);
                }
            }
        }
        else
        {
            vector = curve.vector(domain.getRight());

            if (null == vector)
            {
                vector = curve.vector(ChoiceFormat.nextDouble(domain.getRight()));
                if (null == vector)
                {
                    vector = curve.vector(domain.getRight() + 1.0e-9);
                    if (null == vector)
                        vector = curve.vector(domain.getRight() + 1.0e-7);
                }
            }
        }
        return vector;
    }

    /**
     * Stores the result in undefinitionArea and also returns it. Functions that are not
     * UnivariateScalarFunction count as having an empty undefinition set.
     */
    private IntervalRelation analyzeDomain(IFunction1DObject obj)
    {
        if (obj instanceof UnivariateScalarFunction)
        {
            this.undefinitionArea = ((UnivariateScalarFunction) obj).getUndefinitionArea();
            // The warning fires only on a fresh failure (the previous analysis succeeded), only on
            // an editor sheet, and only once because of the static warned flag.
            if (null == undefinitionArea && areaDefined && ModelHelpers.isEditor(((LocusObject) object).getOwner().getSheet()) && !warned)
            {
                warned = true;

                ErrorReporter.report(ResourceHelper.getString("warning.function.too-complex-to-analyze-definition-domain"),
                                     true);
            }
        }
        else
        {
            this.undefinitionArea = EmptySet.EMPTY;
        }

        // Records the outcome so that a run of repeated failures does not keep trying to warn.
        areaDefined = (undefinitionArea != null);
        return undefinitionArea;
    }

    /**
     * Thick line styles get a 6-pixel circle with a 1.5 stroke, and other styles a 4-pixel circle
     * with the normal stroke. Open handles are filled in the curve colour and closed ones in
     * white, and both get an outline in the curve colour.
     */
    private static void drawHandle(Graphics2D graphics, Point2D point, CurveStyle curve, boolean open)
    {
        double halfThick;
        if (curve.getLineType() == LineType.THICK)
        {
            halfThick = 3.0;
            graphics.setStroke(HANDLE_STROKE);
        }
        else
        {
            halfThick = 2.0;
            graphics.setStroke(RenderUtils.NORMAL_STROKE);
        }

        HANDLE_ELLIPSE.setFrame(point.getX() - halfThick, point.getY() - halfThick,
                                2.0 * halfThick, 2.0 * halfThick);
        if (open)
            graphics.setColor(curve.getColor());
        else
            graphics.setColor(Color.WHITE);
        graphics.fill(HANDLE_ELLIPSE);
        graphics.setColor(curve.getColor());
        graphics.draw(HANDLE_ELLIPSE);
    }

    public Rectangle2D getBounds(LocusObject objext, ISheet sheet, BoundsContext context)
    {
        // Called only for its side effect: cachedBounds is refreshed together with the path. The
        // result is widened by 23 on each side.
        getPath(objext, objext.getOwner().getSpace());
        return GeometryHelper.inflated(cachedBounds, 23.0);
    }

    /**
     * Rebuilds only when the path was cleared, using the glue's smoothness for PlotBase glues and
     * 1.0 otherwise. Building the path also triggers handle computation, so paint and getBounds
     * see handles afterwards.
     */
    private GeneralPath getPath(LocusObject locus, ISpace space)
    {
        if (null == cachedPath)
        {
            double smoothness = 1.0;
            if (locus.getGlue() instanceof PlotBase)
                smoothness = ((PlotBase) locus.getGlue()).getSmoothness();

            this.cachedPath = PathGeometry.buildScreenPath(locus.getCurve(), space, smoothness);
            this.cachedBounds = cachedPath.getBounds2D();

            // Expand cached bounds by handle rectangles
            List handles = getHandles();
            Rectangle2D frame = space.getFrame();
            Rectangle2D handleBounds = new Rectangle2D.Double(0, 0, 0, 0);
            for (Iterator it = handles.iterator(); it.hasNext();)
            {
                HandlePoint point = (HandlePoint) it.next();
                handleBounds.setFrame(point.point.getX() - 6.0 * 0.5,
                                      point.point.getY() - 6.0 * 0.5,
                                      6, 6);
                // Each handle contributes a 6x6 square centred on it, but only when that square
                // intersects the space frame.
                if (frame.intersects(handleBounds))
                    cachedBounds.add(handleBounds);
            }
        }

        return this.cachedPath;
    }

    @Override
    public void reset()
    {
        super.reset();
        ((LocusObject) object).getOwner().addSpaceListener(this);
    }

    @Override
    public void detach()
    {
        super.detach();
        ((LocusObject) object).getOwner().removeSpaceListener(this);
    }

    /**
     * cachedBounds is left in place because it is always rebuilt together with the path.
     */
    private void invalidate()
    {
        cachedPath = null;
        undefinitionArea = null;
        handles = null;
    }

// --------------------- Interface IObjectStateListener ---------------------

    public void objectUidChanged(ICanvasObject object, String oldUid, String newUid)
    {
        // Each object and space notification below drops the caches, so the next paint or bounds
        // query rebuilds path and handles against the current state.
        invalidate();
    }

    public void objectUidChanging(ICanvasObject object, String oldValue, String newValue) throws PropertyVetoException
    {
    }

    public void hierarchyChanged(ICanvasObject object)
    {
        invalidate();
    }

    public void objectChanged(ICanvasObject object, InvalidationFlags flags)
    {
        invalidate();
    }

// --------------------- Interface SpaceListener ---------------------

    public void spaceMoved()
    {
        invalidate();
    }

    public void spaceResized()
    {
        invalidate();
    }

    public void transformationChanged()
    {
        invalidate();
    }

// --------------------- Interface LineRenderer ---------------------

    public ShapeRenderer createObjectRenderer(ICanvasObject object, CanvasStyle appearance, Rectangle2D clipRect)
    {
        // The ICanvasObject entry points below cast to LocusObject and delegate to the typed
        // methods above.
        return createRenderer((LocusObject) object, appearance, clipRect);
    }

    public Rectangle2D getObjectBounds(ICanvasObject object, ISheet sheet, BoundsContext context)
    {
        return getBounds((LocusObject) object, sheet, context);
    }

    public void paintObject(ISheet sheet, ICanvasObject object, Graphics2D graphics,
                            PaintContext paintContext, BoundsContext boundsContext)
    {
        paint(sheet, (LocusObject) object, graphics, paintContext, boundsContext);
    }

// -------------------------- INNER CLASSES --------------------------

    private static final class HandlePoint
    {
        /**
         * Position in screen coordinates, already converted through the space when the handle is
         * created.
         */
        private final Point2D point;
        private final boolean open;

        private HandlePoint(Point2D point, boolean open)
        {
            this.point = point;
            this.open = open;
        }
    }
}
