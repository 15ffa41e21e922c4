/*
 * Contract for checking a requested vector index once attached to an object.
 */
package app.canvas.factory;

import rus.sketchpad.model.Vector2D;

public interface PlacementStrategy
{
    void attach(Object object);

	int checkIndex(Vector2D[] myVectors, int requestedIndex);
}
