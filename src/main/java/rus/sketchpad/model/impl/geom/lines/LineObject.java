/*
 * Models a straight line, ray or segment as origin + t·tangent, where the variant supplies the
 * range of t. Glue objects such as those in this package compute origin and tangent during
 * validation through setOrigin and setTangent. The geometric accessors call validate() first, so
 * they always read current values. getSmartRange narrows the drawn extent to the points and labels
 * tracked as SMART dependencies, padded by smartExtent. The smart flag, the extent and the variant
 * are saved to and restored from storage nodes.
 */
package rus.sketchpad.model.impl.geom.lines;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import canvas.CanvasObjectBase;
import app.geometry.curve.LineCurve;
import richtext.RichText;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import util.ChainedIterator;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.CurveStyle;
import sketchpad.elements.CurveLabelGlue;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/lines/LineObject.xml")
public class LineObject extends CanvasObjectBase implements ILineObject {

    /**
     * Stored, toggled and persisted here; getSmartRange does not read it.
     */
    private boolean smart;
    /**
     * Defaults to 1 for objects built in code, but the storage constructor falls back to 0.5 when
     * the "smart-extent" child is absent.
     */
    private double smartExtent = 1;
    /**
     * Starts as null; setTangent marks the object invalid when given null or a zero-length vector.
     */
    private Vector2D tangent;
    private Vector2D origin = Vector2D.ZERO;
    private LineVariant lineVariant = LineVariant.LINE;

    private final static Vector2D[] EMPTY_VECTORS = {};

    /**
     * Builds a new line with an empty label; the variant fixes the parameter range used by every
     * range check below.
     */
    public LineObject(LineType2 context, String uid, LineVariant variant, CurveStyle style, CanvasView settings, boolean smart, double smartExtent) {
        super(context, "line", "Line", uid, RichText.EMPTY, style, settings);
        this.lineVariant = variant;
        this.smart = smart;
        this.smartExtent = smartExtent;
    }

    /**
     * Missing children fall back to smart=false, extent 0.5 and the LINE variant, because the
     * field initializer has already run when getObjectOrDefault receives lineVariant.
     */
    public LineObject(LineType2 context, StorageReadNode node) throws StorageException {
        super(context, "line", "Line", node);
        smart = node.getChild("smart").getBooleanOrDefault(false);
        smartExtent = node.getChild("smart-extent").getDoubleOrDefault(0.5);
        lineVariant = (LineVariant) node.getChild("line-variant").getObjectOrDefault(lineVariant);
    }


    @Override
    public void stickLabel(ILabelObject label, Vector2D vector, double offset) {
        // With no vector the label sits at parameter 0.5; otherwise it sits at the clamped
        // projection of the vector onto the line.
        double value = vector == null ? 0.5 : toParametric(vector);
        label.setGlue(new CurveLabelGlue(this, value, offset, true));
    }

    @Override
    public ParametricCurve.Type type() {
        return ParametricCurve.Type.GENERAL;
    }

    @Override
    public Vector2D vector(double value) {
        return toCoordinate(value);
    }

    /**
     * translates parametric coordinate to geometric coordinate
     *
     * @param value the parametric coordinate
     * @return position on the canvas
     */
    @Override
    public Vector2D toCoordinate(double value) {
        // Forces any pending glue recomputation, so origin and tangent are current before use.
        validate();
        // Example: origin (1,2), tangent (3,0) and value 2 give (7,2).
        return origin.translate(tangent.x * value, tangent.y * value);
    }

    /**
     * translates geometric coordinate to parametric value (inverts toCoordinate(double)),
     * clamped to the parameter range
     *
     * @param x the geometric coordinate
     * @return the coordinate, associated with x on this curve
     */
    @Override
    public double toParametric(Vector2D x) {
        validate();
        Vector2D v = x.diff(origin);
        double upper = getRangeUpper();
        double lower = getRangeLower();
        // Orthogonal projection in parameter units, (v·t)/|t|². Example: origin (0,0), tangent
        // (2,0) and x=(3,5) give 6/4 = 1.5; if the upper bound were 1, the method would return 1.
        double value = v.dotprod(tangent) / tangent.abs2();
        // Values equal to a bound return that bound, so the result always lies inside [lower,
        // upper].
        if (upper <= value) return upper;
        else if (lower >= value) return lower;
        else return value;
    }

    @Override
    public boolean contains(Vector2D x) {
        validate();
        Vector2D v = x.diff(origin);
        double upper = getRangeUpper();
        double lower = getRangeLower();
        // Uses the same projection as toParametric, but rejects out-of-range values instead of
        // clamping them, and also requires the offset to be parallel to the tangent.
        double value = v.dotprod(tangent) / tangent.abs2();
        return value <= upper && value >= lower
                && GeometryHelper.areParallel(tangent, v);
    }

    @Override
    public Vector2D[] roots(Vector2D first, Vector2D second) {
        // Delegates the intersection with the segment first–second to LineCurve, using the
        // validated origin and tangent.
        return LineCurve.intersectSegment(this, getOrigin(), tangent(), first, second);
    }

    @Override
    public double getRangeUpper() {
        return lineVariant.getRangeUpper();
    }

    @Override
    public double getRangeLower() {
        return lineVariant.getRangeLower();
    }

    @Override
    public boolean doesParameterWrap() {
        return false;
    }

    @Override
    public boolean isParameterValid(double value) {
        return value >= getRangeLower() && value <= getRangeUpper();
    }

    @Override
    public Vector2D tangent(double value) {
        // The tangent is the same at every parameter value of a straight line.
        return tangent();
    }

    @Override
    public Vector2D tangent() {
        validate();
        return tangent;
    }

    @Override
    public void setTangent(Vector2D tangent) {
        this.tangent = tangent;

        // The vector is stored even when degenerate; markInvalid flags the object, and invalidate
        // still notifies dependents.
        if(tangent == null || tangent.labs() == 0)
            markInvalid();

        invalidate();
    }

    @Override
    public Vector2D getOrigin() {
        validate();
        return origin;
    }

    @Override
    public void setOrigin(Vector2D origin) {
        this.origin = origin;

        // A null origin is stored but flags the object invalid, and it is still followed by
        // invalidate.
        if(origin == null)
            markInvalid();

        invalidate();
    }

    public void setSmartExtent(double smartExtent) {
        this.smartExtent = smartExtent;
        invalidate();
    }

    public double getSmartExtent() {
        return smartExtent;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
        invalidate();
    }

    @Override
    public Range getSmartRange(ISheet sheet) {
        Collection<DependencyTracker> deps = getDependencyTracker().getDependencies(DependencyType.SMART);
        // Always empty here, so the chained iterator below only walks deps.
        Collection<DependencyTracker> antiDeps = Collections.emptySet();
        // Converts the extent into logical units and then into parameter units by dividing by the
        // tangent length. Example: 2 logical units on a tangent of length 4 give 0.5. With no
        // dependencies, the whole variant range is widened by this amount on each side.
        final double realExtent = ModelHelpers.extentToLogical(getOwner().getSpace(), smartExtent) / tangent.abs();

        // do we really need to be smart
        if (deps.isEmpty() && antiDeps.isEmpty())
            return new Range(getRangeLower() - realExtent, getRangeUpper() + realExtent);

        // The values start at opposite extremes, so the first point that contributes sets both
        // bounds.
        double upper = -Double.MAX_VALUE;
        double lower = Double.MAX_VALUE;

        Iterator iterator = new ChainedIterator(deps.iterator(), antiDeps.iterator());
        while (iterator.hasNext()) {
            // Dependencies may be plain canvas objects or EquippedObject wrappers; anything else
            // is skipped.
            DependencyTrackable depObject = ((DependencyTracker) iterator.next()).getImpersonatedObject();
            ICanvasObject canvasObject;
            if (depObject instanceof ICanvasObject) canvasObject = (ICanvasObject) depObject;
            else if (depObject instanceof EquippedObject) canvasObject = ((EquippedObject) depObject).getObject();
            else continue;
            // Invalid objects, and objects hidden under the sheet's show-hidden setting, do not
            // stretch the range.
            if (!canvasObject.isValid()) continue;
            if (!canvasObject.getVisibility().isActuallyVisible(sheet.getSettings().isShowHidden())) continue;
            // Points contribute the parameter of their position, and labels the parameter of their
            // origin, both clamped by toParametric.
            if (canvasObject instanceof IPointObject) {
                double value = toParametric(((IPointObject) canvasObject).getVector());
                if (value > upper) upper = value;
                if (value < lower) lower = value;
            } else if (canvasObject instanceof ILabelObject) {
                double value = toParametric(((ILabelObject) canvasObject).getOrigin());
                if (value > upper) upper = value;
                if (value < lower) lower = value;
            }

        }

        // Pads the covered span and clamps it to the variant range. Example: dependencies at 0.2
        // and 0.8 with padding 0.1 and range [0,1] give [0.1,0.9]. If every dependency was
        // skipped, this builds an inverted range before normalize().
        Range range = new Range(Math.max(lower - realExtent, getRangeLower()), Math.min(upper + realExtent, getRangeUpper()));
        range.normalize();
        // For a ray the lower bound is forced back to the origin, t=0.
        if (LineVariant.RAY == getLineVariant()) {
            range.setLower(0);
        }

        return range;
    }

    @Override
    public RichText toString(FormatType type) {
        if (type == FormatType.STRICT_PLAIN) {
            // Strict-plain form is "[<variant> <digits of uid>]"; for example, uid "line12"
            // contributes 12.
            String u = getUid();
            if (u != null)
                return RichText.create(TextMode.SIMPLE, String.format("[%s %s]", lineVariant, u.replaceAll("\\D", "")));
            else
                return RichText.create(TextMode.SIMPLE, String.format("%1$s [?]", lineVariant));
        } else if (isValid()) {
            // A valid line with a non-empty label renders as "<variant> \ <label source>" in the
            // label's own text mode; all other cases use the base formatting.
            RichText lvl = getLabel();
            if (lvl != null && !lvl.isEmpty()) {
                return RichText.create(lvl.getMode(), String.format("%s \\ %s", lineVariant, lvl.getSource()));
            }
        }
        return super.toString(type);
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        // Child names match those read by the storage constructor.
        super.save(node);
        node.createChild("smart").setBoolean(smart);
        node.createChild("smart-extent").setDouble(smartExtent);
        node.createChild("line-variant").put(lineVariant);
    }

    public LineVariant getLineVariant() {
        return lineVariant;
    }

    public void setLineVariant(LineVariant lineVariant) {
        // The variant defines the parameter range, so dependents must be recomputed.
        this.lineVariant = lineVariant;
        invalidate();
    }
}
