package measure;

import java.awt.Shape;

/**
 * Measures the area enclosed by a shape.
 */
public interface AreaMeasurer {

    /**
     * @return oriented area of the shape: the sum over its closed outlines of -(shoelace sum)/2,
     * the same sign rule as the polygon area of the runtime library
     */
    double measure(Shape shape);
}
