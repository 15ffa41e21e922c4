package circle;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.Vector2D;
import richtext.RichText;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;
import app.geometry.curve.CircularArc;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/circles/ArcObject.xml")
public class ArcObject extends ArcBase {

	/**
	 * The defaults give a full circle: start 0, extent 2π radians.
	 */
	private double angleStart = 0;
	private double angleExtent = Math.PI * 2;

	public ArcObject(CircleFactory factory, final String uid, CurveStyle style, CanvasView view, Vector2D center, final double radius) {
	    super(factory, "arc", "Arc", uid, RichText.EMPTY, style, view, center, radius);
	}

	public ArcObject(CircleFactory factory, StorageReadNode node) throws StorageException {
	    super(factory, "arc", "Arc", node);
	    // Missing keys fall back to the full circle defaults, so older saved circles load as
	    // complete arcs.
	    setAngleStart(node.getChild("arc-start").getDoubleOrDefault(0d));
	    setAngleExtent(node.getChild("arc-extent").getDoubleOrDefault(Math.PI * 2));
	}

	public void setAngleStart(final double angleStart) {
	    this.angleStart = GeometryHelper.normalizeAngle(angleStart);
	    invalidate();
	}

	public double getAngleStart() {
	    validate();
	    return angleStart;
	}

	public void setAngleEnd(final double angleEnd) {
	    // Extent is measured from the current start; it is normalized in setAngleExtent, so an end
	    // below the start wraps instead of giving a negative extent.
	    setAngleExtent(angleEnd - angleStart);
	}

	public double getAngleEnd() {
	    validate();
	    // The end is not normalized and may go past 2π, for example start 5.0 plus extent 2.0
	    // gives 7.0.
	    return angleStart + angleExtent;
	}

	public double getAngleExtent() {
	    validate();
	    return angleExtent;
	}

	public void setAngleExtent(final double angleExtent) {
	    // Normalization may map a full turn to 0, so a nonzero extent that normalizes to 0 is kept as 2π.
	    double normalized = GeometryHelper.normalizeAngle(angleExtent);
	    this.angleExtent = (normalized == 0 && angleExtent != 0) ? Math.PI * 2 : normalized;
	    invalidate();
	}

	/**
	 * Converts the coordinate from absolute layer to relative one. Returned
	 * parameter will be in <code>[0;1.0]</code>.
	 * 
	 * 
	 * @param coordInGlobalSystem an absolute coordinate on current layer.
	 * @return relative coordinate in <code>[0,1]</code>.
	 */
	public double toParametric(final Vector2D coordInGlobalSystem) {
	    validate();
	    double angle = toAngle(coordInGlobalSystem);
	    // translate angle coordinate according to start angle
	    angle = GeometryHelper.normalizeAngle(angle - angleStart);
	    // Points in the gap are snapped to the nearer arc end. For example, extent 3π/2 leaves a
	    // gap of π/2 and a half gap of π/4; a relative angle 0.3π past the end gives 0.0, and 0.1π
	    // past it gives 1.0.
	    if (angle > angleExtent) {
	        // if angle is beyond angleExtent the coordinate lies in the
	        // "missing" part of the circle; first detect the size of that part
	        double missingAngle = Math.PI * 2 - angleExtent;
	        double missingHalf = missingAngle / 2;
	        // coord is near zero angle, so may be zero or one parametricly
	        if (angle - angleExtent > missingHalf)
	            return 0.0;
	        else
	            return 1.0;
	    }
	    // A zero extent with angle 0 gives 0/0, which is NaN.
	    return angle / angleExtent;
	}

	/**
	 * Converts the relative coordinate to the coordinate on absolute layer. The
	 * coordinate must be in <code>[0,1]</code>.
	 * 
	 * @param coordInLocalSystem a relative coordinate in <code>[0,1]</code>.
	 * @return an absolute coordinate on object layer.
	 */
	@Override
	public Vector2D toCoordinate(final double coordInLocalSystem) {
	    // Out-of-range parameters are clamped to [0,1], so callers always get an end point of the
	    // arc rather than a point beyond it.
	    if (coordInLocalSystem > 1) {
	        return super.toCoordinate(1);
	    } else if (coordInLocalSystem < 0)
	        return super.toCoordinate(0);
	    return super.toCoordinate(coordInLocalSystem);
	}

	public boolean contains(Vector2D point) {
	    validate();
	    double angle = toAngle(point);
	    // translate to the coordinate system
	    angle = GeometryHelper.normalizeAngle(angle - angleStart);
	    // getAngleExtent validates again; the value equals the field read just after validate.
	    if (angle > getAngleExtent())
	        return false;
	    double distance = point.distance(center);
	    // Absolute tolerance of 1e-10, independent of the radius.
	    return Math.abs(distance - radius) < 0.0000000001;
	}

	public Vector2D[] roots(Vector2D end1, Vector2D end2) {
		return CircularArc.intersectCircle(this, getRadius(), getCenter(), end1, end2);
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
	    super.save(node);
	    node.createChild("arc-start").setDouble(angleStart);
	    node.createChild("arc-extent").setDouble(angleExtent);
	}

	private static final Vector2D[] EMPTY_ROOTS = new Vector2D[0];
}
