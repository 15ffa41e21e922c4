package rus.sketchpad.model.impl.geom.transformed;

import java.awt.geom.AffineTransform;

import rus.sketchpad.model.Vector2D;

/**
 * Applies an affine transform to a vector (the older version's helper of the vertices glues).
 */
public class Vector2DTransformer {

	/** @return a new vector: v transformed by transform; v is left unchanged */
	public Vector2D transform(Vector2D v, AffineTransform transform) {
		// The class holds no state, so any instance gives the same result.
		return v.transform(transform);
	}
}
