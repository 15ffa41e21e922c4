/*
 * Turns a locus curve into a filled java.awt.geom.Area for its FilledLocusArea owner. The area
 * lies between the curve and a horizontal baseline, is limited to a range of the curve parameter,
 * and is clipped to the curve's vertical extent. The locus is the single parent at index 0.
 * validate recomputes the area and stores it on the owner, while analytics returns a FunctionCall
 * that computes the same area on demand, optionally from another curve. The glue listens to the
 * canvas space only while the owner uses the frame as baseline or autoAdjustFrame is on. Parent
 * replacement and MATH-flagged object changes invalidate it so that validate runs again.
 */
package locus;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.canvas.factory.AbstractGlue2;
import app.geometry.curve.FunctionCall;
import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.helpers.rasterizing.LocusNode;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.renderers.RenderUtils;

public class FilledLocusAreaGlue extends AbstractGlue2 implements SpaceListener {
    private LocusObject locus;
    /**
     * When true, the horizontal range comes from the visible frame instead of the owner's start
     * and end parameters, and frame changes trigger recomputation.
     */
    private boolean autoAdjustFrame = false;

    public FilledLocusAreaGlue(final LocusObject locus) {
        this(locus, false);
    }

    public FilledLocusAreaGlue(final LocusObject locus, boolean autoAdjustFrame) {
        super("filled-locus-area:locus-glue");

        this.locus = locus;
        this.autoAdjustFrame = autoAdjustFrame;

        // Registers the locus as parent 0; getParentType, setParent and transferMovement all
        // accept only this one index.
        addParent(this.locus);
    }

    public FilledLocusAreaGlue(StorageReadNode in) throws StorageException {
        super(in, "filled-locus-area:locus-glue");

        // Reads the same keys that save writes; a missing auto-adjust-frame key keeps the field's
        // initial false.
        autoAdjustFrame = in.getChild("auto-adjust-frame").getBooleanOrDefault(autoAdjustFrame);
        locus = (LocusObject) in.getChild("locus").getObject();

        addParent(this.locus);
    }

    public boolean isAutoAdjustFrame() {
        return autoAdjustFrame;
    }

    public void setAutoAdjustFrame(boolean autoAdjustFrame) {
        this.autoAdjustFrame = autoAdjustFrame;
        // Invalidating makes validate run again, which also re-checks whether the space listener
        // is still needed under the new setting.
        invalidate();
    }

    public LocusObject getLocus() {
        return locus;
    }

    public void setLocus(LocusObject locus) {
        // Goes through setParent so the parent list, the cached locus field and the owner's
        // parentReplaced notification are updated together.
        setParent(0, locus);
    }

    public Class getParentType(int i) {
        if (i == 0) {
            return LocusObject.class;
        } else {
            throw new IllegalArgumentException("Index can be 0(Locus) only, but got " + i);
        }
    }

    /**
     * Removes first and re-adds only when the frame baseline or autoAdjustFrame is in effect, so
     * each call leaves the registration matching the current settings.
     */
    private void updateSpaceListener() {
        final ISpace space = ((FilledLocusArea) getOwner()).getOwner().getSpace();

        space.removeChangeListener(this);

        if (((FilledLocusArea) getOwner()).isUseFrameBaseline() || autoAdjustFrame) {
            space.addChangeListener(this);
        }
    }

    /**
     * Registration runs after super.attach, since updateSpaceListener reaches the space through
     * getOwner.
     */
    public void attach(final FilledLocusArea parent) {
        super.attach(parent);
        updateSpaceListener();
    }

    /**
     * Unregisters from the owner's space before the base detach so frame events stop invalidating
     * this glue.
     */
    @Override
    public void detach() {
        ((FilledLocusArea) getOwner()).getOwner().getSpace().removeChangeListener(this);
        super.detach();
    }

    public void validate(final InvalidationFlags flags) {
        // Listener registration is re-checked on every validation because the owner's
        // isUseFrameBaseline is read fresh each time.
        updateSpaceListener();

        final Locus curve = locus.getCurve();
        final FilledLocusArea fill = (FilledLocusArea) getOwner();
        final Rectangle2D frame = fill.getOwner().getSpace().getFrame();

        float baseLine;

        // With the frame baseline, filling down anchors at the frame's minimum y and filling up at
        // its maximum y; otherwise the owner's fixed baseline is used.
        if (fill.isUseFrameBaseline()) {
            baseLine = (float) (fill.isFillDown() ? frame.getMinY() : frame.getMaxY());
        } else {
            baseLine = (float) fill.getBaseLine();
        }

        double minX;
        double maxX;

        if (autoAdjustFrame) {
            minX = frame.getMinX();
            maxX = frame.getMaxX();
        } else {
            // Start and end parameters may come in either order; min and max normalise them, so
            // start 3 and end -1 give the range [-1, 3].
            minX = Math.min(fill.getStartParam(), fill.getEndParam());
            maxX = Math.max(fill.getStartParam(), fill.getEndParam());
        }

        fill.setArea(buildArea(curve, minX, maxX, fill.isFillDown(), baseLine));
    }

    @Override
    public IAnalytics analytics() {
        // FunctionCall(1) takes one argument; when argument 0 is set it supplies the curve,
        // otherwise the locus's current curve is used. The rest repeats validate's baseline and
        // range rules but returns the area instead of storing it on the owner.
        return new FunctionCall(1) {
            @Override
            public Area compute() {
                final FilledLocusArea fill = (FilledLocusArea) FilledLocusAreaGlue.this.getOwner();

                final Locus curve;


                if (isArgumentSet(0)) {
                    curve = (Locus) get(0);
                } else {
                    curve = locus.getCurve();
                }


                final Rectangle2D frame = fill.getOwner().getSpace().getFrame();

                float baseLine;

                if (fill.isUseFrameBaseline()) {
                    baseLine = (float) (fill.isFillDown() ? frame.getMinY() : frame.getMaxY());
                } else {
                    baseLine = (float) fill.getBaseLine();
                }

                double minX;
                double maxX;

                if (autoAdjustFrame) {
                    minX = frame.getMinX();
                    maxX = frame.getMaxX();
                } else {
                    minX = Math.min(fill.getStartParam(), fill.getEndParam());
                    maxX = Math.max(fill.getStartParam(), fill.getEndParam());
                }

                return buildArea(curve, minX, maxX, fill.isFillDown(), baseLine);
            }
        };
    }

    /**
     * Строит по кривой замкнутую область.
     *
     * @param curve    исходная кривая
     * @param minX     минимальное значения независимой переменной
     * @param maxX     максимальное значения независимой переменной
     * @param fillDown заливать вниз или вверх?
     * @return созданная область.
     */
    public static Area buildArea(final Locus curve, final double minX, final double maxX, final boolean fillDown, final float baseLine) {
        // Walks the nodes in order and builds one closed polygon per run of non-empty nodes: it
        // rises from (x, baseline) to the first point, follows the points, and drops back to the
        // baseline at the last point's x. Polygons are unioned, then clipped. Range tests use
        // node.getParameter, while path and clip use the point coordinates.
        final Area area = new Area();

        final int size = curve.size();
        float bottom = baseLine;
        Point2D lastAddedPoint = null;
        GeneralPath lastPath = null;

        // Half of Double.MAX_VALUE serves as the starting sentinel; with no non-empty node nothing
        // is added to the area, so the result is empty regardless of these values.
        double yMax = -Double.MAX_VALUE / 2;
        double yMin = Double.MAX_VALUE / 2;

        for (LocusNode node = curve.getHead(); node != null; node = node.getNext()) {
            if (!node.isEmpty()) {
                final Vector2D pt = node.getPoint();
                final Point2D point = new Point2D.Double(pt.x, pt.y);

                // Clamping comes before the y extremes are tracked, so yMin and yMax describe
                // clamped points.
                RenderUtils.clampToBounds(point);

                if (yMax < point.getY()) {
                    yMax = point.getY();
                }

                if (yMin > point.getY()) {
                    yMin = point.getY();
                }

                final LocusNode prevNode = node.getPrevious();

                // Continuing a run needs a non-empty previous node and an open path; otherwise a
                // new polygon starts at this point.
                if (prevNode != null && !prevNode.isEmpty() && lastPath != null) {
                    // If the previous node was outside [minX, maxX] or had a nonzero type, this
                    // point is drawn only when the classification changes. For example, previous 4
                    // (below minX) and current 0 add the previous point and then this one. Nodes
                    // staying in the same outside class are not drawn, though lastAddedPoint still
                    // follows them.
                    if (!isInsideRange(prevNode, minX, maxX)) {
                        if (classifyPosition(node, minX, maxX) != classifyPosition(prevNode, minX, maxX)) {
                            // вышли за границы прошлый раз, но вошли в границы теперь
                            lastPath.lineTo((float) lastAddedPoint.getX(), (float) lastAddedPoint.getY());
                            lastPath.lineTo((float) point.getX(), (float) point.getY());
                        }
                    } else {
                        // двигаемя себе внутри границ
                        lastPath.lineTo((float) point.getX(), (float) point.getY());
                    }
                } else {
                    // A new run begins with a vertical edge from the baseline up to its first
                    // point.
                    lastPath = createPath(size);
                    lastPath.moveTo((float) point.getX(), bottom);
                    lastPath.lineTo((float) point.getX(), (float) point.getY());
                }

                // Updated for every non-empty node, drawn or not, so the re-entry step and the
                // closing edge use the latest point.
                lastAddedPoint = point;
            } else if (lastAddedPoint != null) {
                // An empty node ends the open run: back to the baseline at the last point's x and
                // closed, so the bottom edge lies on the baseline. lastPath is always non-null
                // here because a path is created whenever a point is recorded.
                lastPath.lineTo((float) lastAddedPoint.getX(), (float) lastAddedPoint.getY());
                lastPath.lineTo((float) lastAddedPoint.getX(), bottom);
                lastPath.closePath();

                area.add(new Area(lastPath));

                lastPath = null;
                lastAddedPoint = null;
            }
        }

        // Closes the final run when the curve does not end with an empty node.
        if (lastAddedPoint != null) {
            lastPath.lineTo((float) lastAddedPoint.getX(), (float) lastAddedPoint.getY());
            lastPath.lineTo((float) lastAddedPoint.getX(), bottom);
            lastPath.closePath();

            area.add(new Area(lastPath));

            lastPath = null;
            lastAddedPoint = null;
        }


        // Both branches replace these constructor values. Filling down spans from the baseline to
        // the larger of yMax and the baseline; filling up spans from yMin to the larger of the
        // baseline and yMin. Filling up with yMin -3 and baseline 0 keeps y in [-3, 0]; with yMin
        // 2 the height is zero and the result is empty.
        final Rectangle2D.Double frame = new Rectangle2D.Double(minX, bottom, maxX - minX, yMax);

        if (fillDown) {
            frame.setFrameFromDiagonal(minX, bottom, maxX, Math.max(yMax, bottom));
        } else {
            frame.setFrameFromDiagonal(minX, yMin, maxX, Math.max(bottom, yMin));
        }

        area.intersect(new Area(frame));

        return area;
    }

    private static GeneralPath createPath(int size) {
        // Non-zero winding; the path is pre-sized from the node count plus 30.
        return new GeneralPath(Path2D.WIND_NON_ZERO, size + 30);
    }

    /**
     * True only for a node of type 0 whose parameter lies in [minX, maxX]; the bounds test repeats
     * what classifyPosition already decided for type 0.
     */
    private static boolean isInsideRange(final LocusNode node, double minX, double maxX) {
        final int pos = classifyPosition(node, minX, maxX);
        final double x = node.getParameter();

        return pos == 0 && x >= minX && x <= maxX;
    }

    /**
     * Returns the node's own type when it is nonzero, otherwise 4 below minX, 8 above maxX and 0
     * inside. With range [0, 1], parameter -0.5 gives 4, 1.5 gives 8 and 0.5 gives 0.
     */
    private static int classifyPosition(final LocusNode node, double minX, double maxX) {
        final int pos = node.getType();

        if (pos != 0) {
            return pos;
        }

        final double x = node.getParameter();

        if (x < minX) {
            return 4;
        } else if (x > maxX) {
            return 8;
        }

        return 0;
    }

    public boolean isParentsValid() {
        // Valid exactly when the single locus parent is valid.
        return locus.isValid();
    }

    public boolean doesStrictlyDependsOn(final ICanvasObject find) {
        // True for the locus itself or anything the locus strictly depends on.
        return locus == find || locus.doesStrictlyDependOn(find);
    }

    public void visitParents(final IHierarchyVisitor visitor) {
        visitor.visit(locus);
    }

    public Vector2D transferMovement(final int parentId, final Vector2D delta) {
        // Movement passes to the locus unchanged; any other parent index is rejected.
        if (parentId == 0) {
            return delta;
        } else {
            throw new IllegalArgumentException("Only 0 supported");
        }
    }

    public boolean substitute(final ICanvasObject replaceFrom, final ICanvasObject replaceTo) throws SubstituteException {
        // On success the cached locus is re-read from parent 0 and the owner is told; a false
        // result changes nothing here.
        final boolean replaced = substituteParent(replaceFrom, replaceTo);

        if (replaced) {
            this.locus = (LocusObject) getParents().get(0);
            ((FilledLocusArea) getOwner()).parentReplaced(replaceFrom, replaceTo);
            return true;
        }

        return false;
    }

    @Override
    public void setParent(final int index, final ICanvasObject newParent) throws SubstituteException {
        // The old parent is captured before replacement because the owner's parentReplaced
        // receives both the old and the new object.
        final ICanvasObject oldParent = getParents().get(index);

        super.replaceParentAt(index, newParent);

        this.locus = (LocusObject) getParents().get(0);

        ((FilledLocusArea) getOwner()).parentReplaced(oldParent, newParent);
    }

    @Override
    public void save(final StorageWriteNode out) throws StorageException {
        // Writes the two keys the storage constructor reads back.
        super.save(out);
        out.createChild("locus").put(locus);
        out.createChild("auto-adjust-frame").setBoolean(autoAdjustFrame);
    }

    @Override
    public void objectChanged(final ICanvasObject object, final InvalidationFlags flags) {
        // Only MATH changes of the parent alter the filled shape; other flags are ignored.
        if (flags.intersects(InvalidationFlags.MATH)) {
            invalidate();
        }
    }

    public void spaceMoved() {
        // Frame events matter only when the baseline or horizontal range comes from the frame; the
        // same test guards all three space callbacks.
        if (((FilledLocusArea) getOwner()).isUseFrameBaseline() || autoAdjustFrame) {
            invalidate();
        }
    }

    public void spaceResized() {
        if (((FilledLocusArea) getOwner()).isUseFrameBaseline() || autoAdjustFrame) {
            invalidate();
        }
    }

    public void transformationChanged() {
        if (((FilledLocusArea) getOwner()).isUseFrameBaseline() || autoAdjustFrame) {
            invalidate();
        }
    }
}
