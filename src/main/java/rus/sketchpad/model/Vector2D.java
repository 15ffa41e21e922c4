package rus.sketchpad.model;

import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.Random;

/**
 * Describes a point on a plane
 */
public final class Vector2D implements Serializable, Cloneable {
    public static final Vector2D ZERO = new Vector2D(0, 0);
    public final double x;
    public final double y;

    /**
     * Creates a random vector that lies in square [0, A)x[0, A)
     */
    public static Vector2D random(double A) {
        return new Vector2D(A * Math.random(), A * Math.random());
    }

    /**
     * Creates a random vector that lies in square [-A, A)x[-A, A)
     */
    public Vector2D(Random rnd, double A) {
        // This maps nextDouble's [0,1) onto [-1,1) and then scales it by A, e.g. 0.75 with A=4
        // gives 2.
        x = (2 * rnd.nextDouble() - 1) * A;
        y = (2 * rnd.nextDouble() - 1) * A;
    }

    /**
     * Creates a new vector with the given x:y coordinates
     *
     * @param x coordinate
     * @param y coordinate
     */
    public Vector2D(double x, double y) {
        // These checks run only with assertions enabled; otherwise NaN or infinite coordinates
        // pass through silently.
        assert !Double.isInfinite(x) && !Double.isNaN(x) : "x should be a number:" + x;
        assert !Double.isInfinite(y) && !Double.isNaN(y) : "y should be a number:" + y;
        this.x = x;
        this.y = y;
    }


    public double getX() {
        return x;
    }

    public double x() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double y() {
        return y;
    }

    /**
     * Translates the vector newVec(x; y) = oldVec(x; y) + dist(x, y)
     * and returns the new vector
     *
     * @param byVec delta, when added, would give the target point
     */
    public Vector2D translate(Vector2D byVec) {
        return new Vector2D(x + byVec.x, y + byVec.y);
    }

    /**
     * @return a new Vector2D that point to a point translated to dx:dy
     */
    public Vector2D translate(double dx, double dy) {
        return new Vector2D(x + dx, y + dy);
    }

    /**
     * The distance between two points, a and b
     */
    public double distance(Vector2D byVec) {
        return Math.sqrt((x - byVec.x) * (x - byVec.x) + (y - byVec.y) * (y - byVec.y));
    }

    /**
     * The quadratic distance
     */
    public double distance2(Vector2D byVec) {
        return (x - byVec.x) * (x - byVec.x) + (y - byVec.y) * (y - byVec.y);
    }

    /**
     * The norm of the vector
     */
    public double abs() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * The norma of the vector squared
     */
    public double abs2() {
        return x * x + y * y;
    }

    /**
     * The dot vector product
     */
    public double dotprod(Vector2D with) {
        return x * with.x + y * with.y;
    }

    /**
     * The cross vector product. Actually not a vector, but a scalar value of it's z coordinate
     */
    public double crossprod(Vector2D with) {
        return x * with.y - y * with.x;
    }

    /**
     * The leveling norm
     */
    public double labs() {
        return Math.max(Math.abs(x), Math.abs(y));
    }

    /**
     * The leveling distance
     */
    public double ldistance(Vector2D byVec) {
        return Math.max(Math.abs(x - byVec.x), Math.abs(y - byVec.y));
    }

    /**
     * Compares two points by all their coordinate parts. If any of them differ, returns false;
     * otherwise returns true
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vector2D)) return false;

        Vector2D vector2D = (Vector2D) o;

        // Because == is used, 0.0 equals -0.0 here, but hashCode uses the bit patterns and hashes
        // them differently; NaN never equals itself.
        if (x != vector2D.x) return false;
        return y == vector2D.y;
    }

    /**
     * Constructs the vector that points from the given point to this point, i.e.
     * a.diff(b) = ba
     */
    public Vector2D diff(Vector2D a) {
        return new Vector2D(x - a.x, y - a.y);
    }

    /**
     * Adds two vectors
     */
    public Vector2D add(Vector2D a) {
        return new Vector2D(x + a.x, y + a.y);
    }

    /**
     * Subtracts the given vector from this one
     */
    public Vector2D subtruct(Vector2D a) {
        return new Vector2D(x - a.x, y - a.y);
    }

    /**
     * Rotates the vector by PI/2 and returns the new vector
     */
    public Vector2D perpend() {
        return new Vector2D(-y, x);
    }


    /**
     * Returns a new vector that is projection of current Vector2D to base
     */
    public Vector2D project(Vector2D base) {
        double bl2 = base.abs2();
        double dp = dotprod(base);
        // A zero base gives bl2=0, and the division then yields NaN coordinates.
        return new Vector2D(base.x * dp / bl2, base.y * dp / bl2);
    }

    /**
     * Returns x, y, in p = O + x * OA + y * OB
     */
    public Vector2D projectNonOrthogonal(Vector2D OA, Vector2D OB) {
        double a, b;
        // The branch divides by the larger |x| component to avoid dividing by a near-zero OA.x or
        // OB.x; collinear OA and OB make the determinant zero.
        if (Math.abs(OA.x) > Math.abs(OB.x)) {
            b = (y * OA.x - x * OA.y) / (OB.y * OA.x - OB.x * OA.y);
            a = (x - b * OB.x) / OA.x;
        } else {
            a = (y * OB.x - x * OB.y) / (-OB.y * OA.x + OB.x * OA.y);
            b = (x - a * OA.x) / OB.x;
        }
        return new Vector2D(a, b);
    }

    /**
     * Makes homothety, i.e. creates a new vector that is expanded by a given constant
     */
    public Vector2D homothety(double times) {
        return new Vector2D(x * times, y * times);
    }

    /**
     * Makes homothety, i.e. creates a new vector that is expanded by a given constant
     */
    public Vector2D mul(double times) {
        return homothety(times);
    }


    /**
     * Generates a hash code for the object
     */
    public int hashCode() {
        long temp;
        int result;
        temp = Double.doubleToLongBits(x);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        // The multiplier 29 mixes y into the x hash in the way the usual two-field hash recipe
        // does.
        result = 29 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double phi() {
        return phi(x, y);
    }

    /**
     * Finds angle between a o b
     */
    public double phi(Vector2D b) {
        // Near-zero vectors have no defined direction, so the angle is reported as 0 rather than
        // atan2 noise.
        if (b.labs() <= 1E-10 || labs() <= 1E-10) return 0; // anomaly case
        // The arguments are the dot and cross products of the two vectors, so the result is the
        // angle from this vector to b, in [0, 2*PI).
        return phi(b.x * x + b.y * y, b.y * x - b.x * y);
    }

    /**
     * Returns the angle of the vector (x; y) in range [0, 2*PI)
     */
    public static double phi(double x, double y) {
        double phi = Math.atan2(y, x);
        //-PI <= phi <= PI
        if (phi < 0)
            // shift into [0, 2*PI); a result that equals 2*PI becomes 0
            if ((phi += 2 * Math.PI) - 2 * Math.PI == 0) return 0;
        return phi;
    }

    /**
     * Returns a positive measure between (1; 0) and <b>b</b>
     */
    public static double phi(double[] p) {
        return phi(p[0], p[1]);
    }

    /**
     * Нормализирует вектор - т.е. изменяет координаты на коэффициент сжатия,
     * чтобы вектор имел длину единицу.
     * Если вектор нулевой - не выполняет переход
     */
    public Vector2D norm() {
        double norm = abs();
        // A zero vector is returned unchanged instead of producing NaN from 0/0.
        if (norm == 0) return this;
        return new Vector2D(x / norm, y / norm);
    }

    /**
     * Creates a clone object
     */
    public Vector2D clone() {
        try {
            // This shallow copy is enough because the fields are final primitives.
            return (Vector2D) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("A!! Panic!! I can't believe it!");
        }
    }

    /**
     * Converts this vector to string
     */
    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

    /**
     * Rotates the given vector to given angle (in radians)
     * @param angle rotation alngle (in radians)
     * @return the rotated vector
     */
    public Vector2D rotate(double angle) {
        return new Vector2D(x * Math.cos(angle) - y * Math.sin(angle),
                y * Math.cos(angle) + x * Math.sin(angle));
    }

    /**
     * Transforms vector and returns new instance
     */
    public Vector2D transform(AffineTransform transformLtoS) {
        double[] d = new double[]{x, y};
        // Transforming a single point in place through a two-element array avoids allocating a
        // Point2D.
        transformLtoS.transform(d, 0, d, 0, 1);
        return new Vector2D(d[0], d[1]);
    }
}
