/*
 * Picks a rasterizer for a curve from one flag: when inNotRasterize is true, the adaptive
 * rasterizer gets every precision and segment setting; otherwise the uniform rasterizer gets only
 * the bounds and the extension flag.
 */
package rus.sketchpad.helpers.rasterizing;

public class CurveFactory {

    /** Create Rasterizer for the curve */
    public static Rasterizer create(double pMinX, double pMinY,
                                    double pMaxX, double pMaxY,
                                    double pPrecision, double pRasterWidth,
                                    int pMinSegments, double pMaxSegmentLength,
                                    boolean pAllowExtension, boolean inNotRasterize) {
        if (inNotRasterize) {
            return new AdaptiveRasterizer(pMinX, pMinY, pMaxX, pMaxY, pPrecision, pRasterWidth, pMinSegments, pMaxSegmentLength, pAllowExtension);
        } else {
            return new UniformRasterizer(pMinX, pMinY, pMaxX, pMaxY, pAllowExtension);
        }
    }

}
