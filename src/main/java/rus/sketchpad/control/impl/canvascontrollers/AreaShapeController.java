/*
 * Controls a FilledLocusArea on the canvas: hit tests, proximity, bounds and painting all use a
 * screen-space copy of object.area(), transformed by the owner space and cached in cachedArea.
 * Object state, UID and hierarchy events, and space moves, resizes and transform changes, each
 * clear that cache so the next use rebuilds it. Arrow keys edit startParam and endParam inside a
 * transaction that commitArrowKeyEdit or onObjectSet commits.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.FilledStyle;
import locus.FilledLocusArea;
import rus.sketchpad.model.ICanvasObjectFactory;
import app.undo.Transaction2;

public class AreaShapeController extends AbstractCanvasController
        implements IObjectStateListener, SpaceListener, ObjectRenderer {
    private static final Log log = LogFactory.getLog(AreaShapeController.class);

    public static final ProximityDistance farProximity =
            new ProximityDistance(Double.MAX_VALUE, 3);
    public static final ProximityDistance nearProximity =
            new ProximityDistance(0, 3);

    /**
     * Screen-space area; null means stale and is rebuilt by the next transformedArea call.
     * Transient, so it is never serialized with the controller.
     */
    private transient Area cachedArea = null;

    public AreaShapeController(ICanvasObjectFactory object, FilledLocusArea fla) {
        super(object, fla);
        fla.addStateChangeListener(this);
    }

    /**
     * rc is compared with the transformed area, so it must be in the screen coordinates that the
     * space transform produces.
     */
    @Override
    public boolean hitsScreenRectangle(ISheet sheet, ViewCanvas canvas, Rectangle rc) {
        ISpace sp = ((FilledLocusArea) object).getOwner().getSpace();
        return transformedArea((FilledLocusArea) object, sp).intersects(rc);
    }

    @Override
    public ProximityDistance proximityAtScreenPoint(ISheet sheet, ViewCanvas canvas, Point p) {
        ISpace sp = ((FilledLocusArea) object).getOwner().getSpace();
        Area a = transformedArea((FilledLocusArea) object, sp);
        if (a.contains(p)) {
            return nearProximity;
        } else {
            return farProximity;
        }
    }

    public int getProximityClass() {
        return 3;
    }

    @Override
    public void moveByArrowKeys(ISheet sheet, BoundsContext bc, KeyEvent e, boolean mask1) {
        // The base class handles the key first; the parameter edit and the consume happen only for
        // the four arrow keys.
        super.moveByArrowKeys(sheet, bc, e, mask1);
        int xmove = 0;
        int ymove = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                xmove = -1;
                break;
            case KeyEvent.VK_RIGHT:
                xmove = 1;
                break;
            case KeyEvent.VK_UP:
                ymove = 1;
                break;
            case KeyEvent.VK_DOWN:
                ymove = -1;
                break;
            default:
                break;
        }
        if (xmove != 0 || ymove != 0) {
            // horizontal keys shift the parameter range, vertical keys widen or narrow it
            ScreenSize delta = getSpace().scaleToLogical(xmove, ymove);
            double dh = delta.height;
            double dw = delta.width;
            double newStart = ((FilledLocusArea) object).getStartParam() + dw - dh;
            double newEnd = ((FilledLocusArea) object).getEndParam() + dw + dh;
            // Only a range with start strictly below end is written; a rejected step changes
            // nothing but still consumes the key.
            if (newStart < newEnd) {
                // Both properties are set in one transaction that is not committed here;
                // commitArrowKeyEdit commits the one beginTransaction returns.
                Transaction2 ut = beginTransaction();
                ModelHelpers.setProperty(ut, object, "startParam", newStart);
                ModelHelpers.setProperty(ut, object, "endParam", newEnd);
            }
            e.consume();
        }
    }

    @Override
    public void commitArrowKeyEdit(ISheet sheet, BoundsContext bc, KeyEvent e, boolean mask) {
        super.commitArrowKeyEdit(sheet, bc, e, mask);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                // For arrow keys only, the transaction is committed with a single-object undo
                // description and the event is consumed.
                Transaction2 ut = beginTransaction();
                ut.commit(
                        ResourceHelper.formatMessage("undo.set-properties.description.single", object));
                e.consume();
        }
    }

    @Override
    public void onObjectSet(ISheet sheet, ViewCanvas vc, ICanvasObject object) {
        // A transaction still open from arrow-key edits is committed before the base class handles
        // the new object.
        commitTransaction();
        super.onObjectSet(sheet, vc, object);
    }

    public void paintArea(ISheet sheet, FilledLocusArea locusArea,
                          Graphics2D g2d, PaintContext pc, BoundsContext bc) {
        FilledStyle style = (FilledStyle) ((FilledLocusArea) object).getStyle();
        // Colors pass through the paint context's adjust methods; the style is cast to
        // FilledStyle, so any other style type throws ClassCastException.
        Color areaColor = pc.adjustFillColor(style.getColor());
        Color borderColor = pc.adjustLineColor(style.getBorderColor());
        Color patternColor = pc.adjustLineColor(style.getPatternColor());
        boolean drawBorder = style.isDrawBorder();
        LineType lineType = style.getBorderType();

        ISpace sp = locusArea.getOwner().getSpace();
        Area a = transformedArea((FilledLocusArea) object, sp);
        if (drawBorder) {
            RenderUtils.applyStroke(lineType, g2d);
            g2d.setColor(borderColor);
            g2d.draw(a);
        }
        // A selected object that is not being traced is filled with a hatch paint built from the
        // fill and pattern colors, otherwise with the plain fill color; the border, if any, has
        // already been stroked.
        if (pc.isSelected() && !pc.isTracing()) {
            Paint hatch = RenderUtils.createHatchPaint(locusArea, areaColor, patternColor);
            g2d.setPaint(hatch);
            g2d.fill(a);
        } else {
            g2d.setColor(areaColor);
            g2d.fill(a);
        }
    }

    /**
     * Builds the screen-space area only when the cache is empty; while cachedArea is set the
     * arguments are ignored and the cached shape is returned, so correctness depends on the
     * listeners calling invalidate.
     */
    private Area transformedArea(FilledLocusArea object, ISpace sp) {
        if (this.cachedArea == null) {
            AffineTransform at = sp.toTransform();
            this.cachedArea = object.area().createTransformedArea(at);
        }
        return this.cachedArea;
    }

    public Rectangle2D boundsWithBorder(
            FilledLocusArea object,
            ISheet sheet,
            BoundsContext bc) {
        Area a = transformedArea(object, object.getOwner().getSpace());
        Rectangle2D b = a.getBounds2D();
        FilledStyle style = (FilledStyle) object.getStyle();
        // With a border, the bounds are grown by 6.0 through GeometryHelper.inflate so they cover
        // the stroke; without one the raw area bounds are returned.
        if (style.isDrawBorder()) {
            return GeometryHelper.inflate(b, 6.0);
        }
        return b;
    }

    @Override
    public void reset() {
        // After the base reset, the controller listens to the owner's space and drops the cached
        // area so it is rebuilt against the current transform.
        super.reset();
        ((FilledLocusArea) object).getOwner().addSpaceListener(this);
        this.cachedArea = null;
    }

    @Override
    public void detach() {
        super.detach();
        ((FilledLocusArea) object).getOwner().removeSpaceListener(this);
    }

    /**
     * Only clears the cache; the next hit test, proximity, bounds or paint call rebuilds the
     * shape.
     */
    private void invalidate() {
        this.cachedArea = null;
    }

    public void objectUidChanged(
            ICanvasObject object,
            String oldUid,
            String newUid) {
        invalidate();
    }

    /**
     * Never vetoes a UID change; only the completed change clears the cache.
     */
    public void objectUidChanging(
            ICanvasObject object,
            String oldUid,
            String newUid)
            throws PropertyVetoException {
    }

    public void hierarchyChanged(ICanvasObject object) {
        invalidate();
    }

    public void objectChanged(
            ICanvasObject object,
            InvalidationFlags flags) {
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

    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext bc) {
        return boundsWithBorder((FilledLocusArea) object, sheet, bc);
    }

    public void paint(ISheet sheet, ICanvasObject object,
                      Graphics2D g2d, PaintContext pc, BoundsContext bc) {
        paintArea(sheet, (FilledLocusArea) object, g2d, pc, bc);
    }
}
