/*
 * A planar polyline whose vertices carry nondecreasing parameter values, by default the running
 * arc length. pointAt interpolates within a segment found by binary search over those parameters,
 * and tangentAt, reverse and append build on it. Arrays passed in are kept as given when there are
 * at least two vertices, and at least one vertex is required.
 */
package app.numeric;

/**
 * A polyline in the plane whose vertices carry a natural (arc length) parameter value.
 */
public class Polyline {
    public final double[] xs;
    public final double[] ys;
    
    public final double[] params;
    
    public Polyline(double[] xs, double[] ys) {
        // The delegated constructor allocates a zeroed parameter array, which is then filled in.
        // With one vertex it was already replaced by a two-entry array of zeros.
        this(xs, ys, new double[xs.length]);
        
        //accumulate arc length along the vertices
        params[0] = 0;
        for (int i = 1; i < xs.length; ++i)
            params[i] = params[i-1] + 
                    MathUtils.distance(xs[i-1], ys[i-1], xs[i], ys[i]);
    }
    
    public Polyline(
            double[] xs, 
            double[] ys, 
            double[] params) {
        if (xs.length != ys.length || xs.length != params.length)
            throw new IllegalArgumentException(
                    "Sizes of arrays for x, y and natural parameter value do not match!");
        
        if (xs.length > 1) {
            this.xs = xs;
            this.ys = ys;
            this.params = params;
        } else {
            //a single point is stored as a degenerate segment
            this.xs = new double[2];
            this.ys = new double[2];
            this.params = new double[2];
            
            this.xs[0] = this.xs[1] = xs[0];
            this.ys[0] = this.ys[1] = ys[0];
            this.params[0] = this.params[1] = params[0];
        }
    }
        
    public double[] pointAt(double parameter) {
        //binary search for the segment containing the parameter
        int a = 0, b = xs.length - 1;
        // The search assumes params is nondecreasing. For params [0, 1, 3, 6] and parameter 4: m =
        // 1 moves a to 1, then m = 2 finds 3 <= 4 <= 6, and interpolate(2, 4) follows.
        while (1 < b - a) {
            int m = (a + b) / 2;
            
            if (params[m  ] <= parameter && 
                params[m+1] >= parameter) return interpolate(m, parameter);
            
            if (params[m] > parameter) b = m;
            else                       a = m;
        }
        
        // This covers a parameter in the last bracket [a, a+1] that the loop left unchecked, such
        // as on a two-vertex line where the loop never runs.
        if (params[a  ] <= parameter && 
            params[a+1] >= parameter) return interpolate(a, parameter);
        
        //outside the parameter range: clamp to the nearest end
        return parameter <= params[0] ? 
                new double[] { xs[0], ys[0] } : 
                new double[] { xs[xs.length-1], ys[ys.length-1]};
    }
    
    private double[] interpolate(int i, double parameter) {
        // Two vertices with equal params would give 0/0 here, so the first vertex is returned.
        if (params[i+1] == params[i]) return new double[] { xs[i], ys[i] };
        // This is the fraction of the way along segment i. In the example above it is (4-3)/(6-3)
        // = 1/3.
        double a = (parameter - params[i])/
                (params[i+1]-params[i]);
        
        double dx = a*(xs[i+1]-xs[i]);
        double dy = a*(ys[i+1]-ys[i]);
        
        return new double[] { xs[i]+dx, ys[i]+dy };
    }
    
    public double[] getParameterRange() {
        return new double[] 
                { params[0], params[params.length-1] };
    }
    
    public double[] getStart() {
        return new double[] { xs[0], ys[0] };
    }
    
    public double[] getEnd() {
        int i = xs.length - 1;
        return new double[] { xs[i], ys[i] };
    }
    
    public double length() {
        // This returns the last parameter value, which is the arc length only when the parameters
        // start at 0.
        return params[params.length - 1];
    }

    public boolean canReach(double parameter) {
        int length = xs.length;
        // The parameter is compared with the straight-line distance between the first and last
        // vertex, not with the length along the line.
        return parameter >= MathUtils.distance(
                xs[0], ys[0], 
                xs[length - 1], ys[length - 1]);        
    }    
        
    /**
     * The distance is measured to the nearest vertex only, not to points inside segments.
     */
    public double distanceTo(double x, double y) {
        double min = MathUtils.distance(x, y, xs[0], ys[0]);
        
        for (int i = 1; i < xs.length; ++i)
            min = Math.min(min, MathUtils.distance(x, y, xs[i], ys[i]));
        
        return min;
    }
    
    public double[] tangentAt(double parameter, double delta) {
        double[] p1 = pointAt(parameter);
        double[] p2 = 
                pointAt(parameter - delta);
        double[] p3 = 
                pointAt(parameter + delta);
        
        //use the longer of the backward and forward differences
        double[] t = new double[2];
        // Near an end, pointAt clamps one of the neighbours to the end point, so that difference
        // shrinks and the longer, forward or backward, difference is used.
        if (MathUtils.distance(p1[0], p1[1], p2[0], p2[1]) > 
            MathUtils.distance(p1[0], p1[1], p3[0], p3[1])) {
            t[0] = p1[0] - p2[0];
            t[1] = p1[1] - p2[1];
        } else {
            t[0] = p3[0] - p1[0];
            t[1] = p3[1] - p1[1];
        }
        
        MathUtils.divideBy(t, MathUtils.norm(t));
        return t;
    }
    
    public Polyline reverse() {
        int length = xs.length;
        double[]
            xs = new double[length],
            ys = new double[length],
            params = new double[length];
        
        for (int i = 0; i < length; ++i) {
            xs[length - i - 1] = this.xs[i];
            ys[length - i - 1] = this.ys[i];
            
            // Parameters are measured back from the old end: params [0, 1, 3] become [0, 2, 3].
            params[length - i - 1] = this.params[length - 1] - this.params[i];
        }
        
        return new Polyline(xs, ys, params);
    }
    
    public Polyline append(Polyline polyline) {
        int length = this.xs.length, 
            polylineLength = polyline.xs.length,
            totalLength = length + polylineLength;
        
        double[]
            xs = new double[totalLength],
            ys = new double[totalLength],
            params = new double[totalLength];
        
        System.arraycopy(this.xs, 0, xs, 0, length);
        System.arraycopy(this.ys, 0, ys, 0, length);
        System.arraycopy(this.params, 0, params, 0, length);
        
        System.arraycopy(polyline.xs, 0, xs, length, polylineLength);
        System.arraycopy(polyline.ys, 0, ys, length, polylineLength);
        
        double gap = MathUtils.distance(
                this.xs[length - 1], this.ys[length - 1],
                polyline.xs[0], polyline.ys[0]);

        for (int i = 0; i < polylineLength; ++i) {
            // The appended vertices continue after this line's last parameter plus the straight
            // gap between the two lines. Params [0, 2] and [0, 1] with a gap of 3 give [0, 2, 5,
            // 6].
            params[length + i] = params[length - 1] + gap + polyline.params[i];
        }
        
        return new Polyline(xs, ys, params);
    }
}
