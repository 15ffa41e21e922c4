package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.rasterizing.ICurveNode;
import rus.sketchpad.helpers.rasterizing.IRasterizedCurve;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.locus.FilledLocusAreaFactory;
import rus.sketchpad.model.impl.geom.locus.FilledLocusAreaGlue;
import rus.sketchpad.model.impl.geom.locus.FilledLocusAreaObject;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ISpaceListener;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.styles.FilledStyle;

/**
 * Controller and renderer for an area bounded by a locus: the part of the locus between the
 * start and end parameters, closed towards the bottom (fill down) or the top of the visible frame.
 * The screen shape is cached and cleared on any object, hierarchy or space change.
 */
public class FilledLocusAreaObjectController extends BaseCanvasObjectController
        implements IObjectRenderer, IObjectStateListener, ISpaceListener {

    public static final int PROXIMITY_CLASS = 3;
    public static final ProximityDistance NEAR_DISTANCE = new ProximityDistance(0, PROXIMITY_CLASS);
    public static final ProximityDistance FAR_DISTANCE = new ProximityDistance(Double.MAX_VALUE, PROXIMITY_CLASS);

    private transient Area cachedArea = null;

    public FilledLocusAreaObjectController(FilledLocusAreaFactory factory, ICanvasObject object) {
        super(factory, object);
        object.addStateChangeListener(this);
    }

    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle selection) {
        return getArea().intersects(selection);
    }

    public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Vector2D position) {
        Point2D p = object.getOwner().getSpace().toScreen(position);
        return getArea().contains(p) ? NEAR_DISTANCE : FAR_DISTANCE;
    }

    public int getProximityClass() {
        return PROXIMITY_CLASS;
    }

    public void render(ISheet sheet, ICanvasObject object, Graphics2D g, RenderHints hints, IView view) {
        FilledStyle style = (FilledStyle) this.object.getStyle();
        g.setColor(hints.getColor(style.getColor()));
        g.fill(getArea());
    }

    public Rectangle2D getBoundRectangle(ICanvasObject object, ISheet sheet, IView view) {
        return Utils.extendRect(getArea().getBounds2D(), 2.0);
    }

    /**
     * Builds the shape in screen coordinates: each run of the locus inside the parameter range
     * is closed with vertical lines to the bottom or the top of the frame.
     */
    private Area getArea() {
        if (cachedArea == null) {
            FilledLocusAreaObject area = (FilledLocusAreaObject) object;
            ISpace space = object.getOwner().getSpace();
            Rectangle2D frame = space.toScreen(space.getFrame());
            double edge = area.isFillDown() ? frame.getMaxY() : frame.getMinY();
            double from = Math.min(area.getStartParam(), area.getEndParam());
            double to = Math.max(area.getStartParam(), area.getEndParam());
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            IRasterizedCurve curve = ((FilledLocusAreaGlue) object.getGlue()).getLocus().getCurve();
            Point2D first = null;
            Point2D last = null;
            for (ICurveNode node = curve.first(); node != null; node = node.next()) {
                boolean inside = !node.isEmpty() && node.getParameter() >= from && node.getParameter() <= to;
                if (inside) {
                    Point2D p = space.toScreen(node.getVector());
                    if (first == null) {
                        first = p;
                        path.moveTo((float) p.getX(), (float) edge);
                    }
                    path.lineTo((float) p.getX(), (float) p.getY());
                    last = p;
                } else if (first != null) {
                    closeRun(path, last, edge);
                    first = null;
                }
            }
            if (first != null) {
                closeRun(path, last, edge);
            }
            cachedArea = new Area(path);
        }
        return cachedArea;
    }

    private static void closeRun(GeneralPath path, Point2D last, double edge) {
        path.lineTo((float) last.getX(), (float) edge);
        path.closePath();
    }

    public void attach() {
        super.attach();
        object.getOwner().addSpaceListener(this);
    }

    public void detach() {
        super.detach();
        object.getOwner().removeSpaceListener(this);
    }

    private void invalidate() {
        cachedArea = null;
    }

    public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) {
    }

    public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
        invalidate();
    }

    public void hierarchyChanged(ICanvasObject obj, ICanvasObject formerParent, ICanvasObject newParent) {
        invalidate();
    }

    public void hierarchyChanged(ICanvasObject obj) {
        invalidate();
    }

    public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
        invalidate();
    }

    public void spaceMoved() {
        invalidate();
    }

    public void spaceResized() {
        invalidate();
    }

    public void transformationChanged() {
        invalidate();
    }
}
