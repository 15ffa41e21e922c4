package locus;

import rus.sketchpad.model.Vector2D;

/**
 * 
 * Interface declares finding intersections
 * with an external source.
 * 
 */
public interface IntersectionSource {
    
    /**
     * Find intersection points with the external object.
     * 
     * @return intersection points, or null to fall back
     *  to the default computation.
     */
    public Vector2D [] intersection(Vector2D p0, Vector2D p1);
}
