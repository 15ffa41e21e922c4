/*
 * Acts as controller, renderer and change listener for a locus curve, caching the curve's
 * screen-space path and that path's bounds. getPath rebuilds both after invalidate clears the
 * path, and rendering and rectangle selection share that cache. The object state listener is
 * registered in the constructor, and the owner's space listener is added in attach and removed in
 * detach. Object, hierarchy, uid and space changes all call invalidate, so the next use rebuilds
 * the path in the new screen mapping.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.rasterizing.ICurveNode;
import rus.sketchpad.helpers.rasterizing.IRasterizedCurve;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.locus.LocusFactory;
import rus.sketchpad.model.impl.geom.locus.LocusObject;
import rus.sketchpad.view.IObjectRenderer;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ISpaceListener;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.RenderHints;
import rus.sketchpad.view.renderers.BaseCurveRenderer;
import rus.sketchpad.view.renderers.PaintUtils;
import rus.sketchpad.view.styles.CurveStyle;

public class LocusObjectController extends BaseCanvasObjectController implements IObjectRenderer, IObjectStateListener, ISpaceListener {
	private static final Log LOG = LogFactory.getLog(LocusObjectController.class);

    public static final int PROXIMITY_CLASS = 2;
	public static final ProximityDistance INFINITY_DISTANCE = new ProximityDistance(Double.MAX_VALUE, PROXIMITY_CLASS);

	/**
	 * Screen-space path for the current space mapping. null means it must be rebuilt before use.
	 */
	private transient GeneralPath cachedPath = null;
	/**
	 * Only written together with cachedPath inside getPath, so it always describes the path built
	 * last.
	 */
	private transient Rectangle2D cachedBounds = null;

    public LocusObjectController(LocusFactory baseFactory, ICanvasObject object) {
		super(baseFactory, object);
		object.addStateChangeListener(this);
	}

    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle selection){
        // getPath has to run first, because it is what fills cachedBounds after an invalidation.
        GeneralPath path = getPath((LocusObject) object, object.getOwner().getSpace());
        // The cheap bounds test comes before the exact, and more costly, path intersection.
        if (cachedBounds.intersects(selection)) {
           return path.intersects(selection);
        }

        return false;
    }

	public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Vector2D position) {
        LocusObject locus = (LocusObject) object;
        // Points outside the slightly enlarged curve bounds get the infinite distance without
        // computing a curve distance.
        Rectangle2D bounds = Utils.extendRectCopy(locus.getCurve().getBounds(), 0.05);
        if (bounds.contains(position.x, position.y)) {
            double distance = locus.getCurve().ldistance(position);
            return new ProximityDistance(distance, PROXIMITY_CLASS);
       } else {
            return INFINITY_DISTANCE;
        }
    }


	public int getProximityClass() {
		return PROXIMITY_CLASS;
	}

    public void render(ISheet sheet, ICanvasObject object, Graphics2D g, RenderHints hints, IView surroundings) {
        LocusObject locusObject = (LocusObject) this.object;
        CurveStyle style=(CurveStyle)locusObject.getStyle();
        BaseCurveRenderer.configureGraphPrimary(hints, style, g);
        ISpace space=object.getOwner().getSpace();
        Color backGround=sheet.getSettings().getBackgroundColor();
        if (!locusObject.getCurve().isEmpty()) {
            GeneralPath path = getPath(locusObject, space);
            // For a selected, non-tracing locus, three strokes are drawn from thick to thin: the
            // highlight colour, then the background, then the style colour. The highlight shows as
            // an outline on both sides of the curve.
            if (hints.isSelected() && !hints.isTracing()) {
                g.setColor(hints.getColor(style.getColor()));
                g.setStroke(PaintUtils.STROKE_MORE_THICK);
                g.draw(path);
                g.setColor(backGround);
                g.setStroke(PaintUtils.STROKE_THICK);
                g.draw(path);
                g.setColor(style.getColor());
                g.setStroke(PaintUtils.STROKE_NORMAL);
            }
            g.draw(path);
        }
    }

    /**
     * Each non-empty node becomes a screen point. Empty nodes are skipped and split the path, so
     * the next node starts a new subpath with moveTo.
     */
    private static GeneralPath createGeneralPathLinear(IRasterizedCurve curve, ISpace space) {
    	Rectangle2D frame = space.getFrame();
        // The node count is only the initial capacity hint for the path.
        GeneralPath result = new GeneralPath(GeneralPath.WIND_NON_ZERO, curve.getSize());
        for (ICurveNode node = curve.first(); node != null; node = node.next()) {
            if (!node.isEmpty()) {
                Vector2D v = node.getVector();
                Point2D p = space.toScreen(v);
            	PaintUtils.wrapPoint(p);

                ICurveNode prev = node.prev();
                if (prev == null || prev.isEmpty()) {
                	result.moveTo((float)p.getX(), (float)p.getY());
                }
                else {
                	// break the path only where both neighbouring nodes are out of bounds
                	if (node.getOutboundStatus() == 0 ||
                		prev.getOutboundStatus() == 0)
                	{
                		if (!frame.contains(v.x, v.y)) {
                		}
                    		result.lineTo((float)p.getX(), (float)p.getY());
                	}
                	else {
                    		result.moveTo((float)p.getX(), (float)p.getY());
                	}
                }
            }
        }
        return result;
    }

    public Rectangle2D getBoundRectangle(ICanvasObject object, ISheet sheet, IView surroundings) {
		LocusObject locus = (LocusObject) object;
        ISpace space = object.getOwner().getSpace();
        Rectangle2D lensBounds = locus.getCurve().getBounds();

        // Curves whose bounds exceed 1E18 in size or position have no bound rectangle, and the
        // method returns null.
        if (Math.abs(lensBounds.getWidth()) > 1E18
                || Math.abs(lensBounds.getHeight()) > 1E18
                || Math.abs(lensBounds.getX()) > 1E18
                || Math.abs(lensBounds.getY()) > 1E18   ) {
            return null;
        }

        // Infinite bounds are logged both before and after the screen conversion, but the method
        // still goes on and returns a rectangle.
        if (Utils.isRectangleInfinite(lensBounds)) {
            LOG.error("Borders are infinite:" + lensBounds + ", ob=" + object);
        }
        lensBounds = space.toScreen(lensBounds);
        if (Utils.isRectangleInfinite(lensBounds)) {
            LOG.error("Borders are infinite:" + lensBounds + ", ob=" + object);
        }
        // The screen bounds are widened by 23.0 around the curve.
        return Utils.extendRect(lensBounds, 23.0);

    }

    private GeneralPath getPath(LocusObject locus, ISpace space) {
        if (cachedPath == null) {
            cachedPath = createGeneralPathLinear(locus.getCurve(), space);
            cachedBounds = cachedPath.getBounds2D();
        }
        return cachedPath;
    }

    public void attach() {
		super.attach();

		object.getOwner().addSpaceListener(this);
	}

	public void detach() {
		super.detach();

		object.getOwner().removeSpaceListener(this);
	}

    /**
     * Only the path is cleared. getPath checks the path alone and refills the bounds together with
     * it.
     */
    private void invalidate() {
        cachedPath = null;
    }

    public void objectUidChanging(ICanvasObject object, String oldUid, String newUid){
        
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

    public void objectChanged(ICanvasObject object) {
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
