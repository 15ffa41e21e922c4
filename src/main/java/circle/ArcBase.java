package circle;

import canvas.CanvasObjectBase;
import richtext.RichText;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;
import sketchpad.elements.CurveLabelGlue;

/**
 * Base class for circles and arcs: parameter t from 0 to 1 maps linearly to angles from
 * getAngleStart to getAngleStart plus getAngleExtent.
 */
public abstract class ArcBase extends CanvasObjectBase implements IArcObject {
    protected Vector2D center;
    protected double radius;

    /**
     * Create the new arc
     *
     * @param factory          the object factory
     * @param sType            the external object type
     * @param sName            the human readable name
     * @param sUid             the object UID
     * @param sLabel           the user readable object label
     * @param style            the object style
     * @param modelRestriction the model restriction
     * @param center           the center point
     * @param r                the radius
     */
    protected ArcBase(CircleFactory factory, String sType, String sName, String sUid, RichText sLabel, CurveStyle style, CanvasView modelRestriction, Vector2D center, double r) {
        super(factory, sType, sName, sUid, sLabel, style, modelRestriction);
        this.center = center;
        this.radius = r;
    }

    /**
     * Reads the centre and radius written by save; the child names must stay the same.
     */
    protected ArcBase(CircleFactory factory, String type, String name, StorageReadNode child) throws StorageException {
        super(factory, type, name, child);
        center = (Vector2D) child.getChild("center").getObject();
        radius = child.getChild("radius").getDouble();
    }

    public ParametricCurve.Type type() {
        return ParametricCurve.Type.GENERAL;
    }

    public Vector2D vector(double param) {
        return toCoordinate(param);
    }

    /**
     * The getters validate first so the dependent glue can refresh center and radius before they
     * are read.
     */
    public Vector2D getCenter() {
        validate();
        return center;
    }

    /**
     * A null centre marks the object invalid before the change is broadcast through invalidate.
     */
    public void setCenter(Vector2D center) {
        this.center = center;
        if (center == null) markInvalid();
        invalidate();
    }

    public double getRadius() {
        validate();
        return radius;
    }

    /**
     * A zero radius marks the object invalid; a negative one does not.
     */
    public void setRadius(double radius) {
        this.radius = radius;
        if (radius == 0) markInvalid();
        invalidate();
    }


    /**
     * Get the upper parametric range value, we can draw only the range from
     * getRangeLower() to getRangeUpper()
     * @return the parametric range upper value, must be greater or equal than getRangeLower()
     */
    public double getRangeUpper() {
        return 1.0f;
    }

    /**
     * Get the lower parametric range value, we can draw only the range from
     * this value to the upper limit
     * @return the parametric range lower value, must be lower or equal than getRangeUpper()
     */
    public double getRangeLower() {
        return 0.0f;
    }

    public boolean doesParameterWrap() {
        return false;
    }

    /**
     * The bounds are inclusive, so with the default bounds 0 and 1 both endpoints are valid.
     */
    public boolean isParameterValid(double param) {
        double upper = getRangeUpper();
        double lower = getRangeLower();

        return param <= upper && param >= lower;
    }

    /**
     * Find the point on the arc by the parameter value
     * @param param the arc parameter
     * @return the point on the arc
     */
    public Vector2D toCoordinate(double param) {
        validate();
        // For example, with start 0 and extent 2*PI, t of 0.25 gives an angle of PI/2, the point
        // above the centre.
        double teta = toAngle(param);
        return new Vector2D(center.x + radius * Math.cos(teta),
                center.y + radius * Math.sin(teta));
    }

    /**
     * Calculate the tangent direction for the circle.
     * @param param parametric position
     * @return tangent direction in vector (NOT in angles)
     */
    public Vector2D tangent(double param) {
        validate();
        Vector2D point = toCoordinate(param);
        // The radius vector turned at a right angle gives the tangent; its length equals the
        // radius, not 1.
        Vector2D c = point.diff(center);
        return c.perpend();
    }

    public void stickLabel(ILabelObject label, Vector2D pos, double dist) {
        // With no position given, the label sticks at parameter 0, the start of the arc.
        double param = pos == null
                ? 0.0
                : toParametric(pos);
        label.setGlue(new CurveLabelGlue(this, param, dist, true));
    }

    public void save(StorageWriteNode me) throws StorageException {
        super.save(me);
        me.createChild("center").put(center);
        me.createChild("radius").setDouble(radius);
    }

    /**
     * Conversion from quotinent of x (approximation parameter t [0..1])
     * to angle beta [angleStart .. angleStart+angleExtent]
     *
     * @param t approximating parameter
     * @return angle beta (radians)
     */
    public final double toAngle(double t) {
        return getAngleStart() + getAngleExtent() * t;
    }

    /**
     * Conversion angle beta [angleStart .. angleStart+angleExtent] to quotinent of x (approximation parameter t [0..1])
     *
     * @param angle angle beta (radians)
     * @return approximating parameter t [0..1]
     */
    public final double toParametric(double angle) {
        // Normalising the angle offset keeps angles from before the start mapped onto the arc, for
        // example start 0 and an angle of -PI/2 give 0.75 for a full circle.
        return GeometryHelper.normalizeAngle(angle - getAngleStart()) / getAngleExtent();
    }

    /**
     * Find an angle on the circle relative to the center
     * @param pos the vector of point on the circumference
     * @return the angle (radians)
     */
    public final double toAngle(Vector2D pos) {
        validate();
        return toAngle(pos, center);
    }

    /**
     * Find an angle on the circle relative to the center
     * @param pos the point vector
     * @param center the circle center
     * @return the angle (radians)
     */
    public static double toAngle(Vector2D pos, Vector2D center) {
        return Vector2D.phi(pos.x - center.x, pos.y - center.y);
    }
}
