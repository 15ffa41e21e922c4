/*
 * Placement strategy that needs no setup and stores nothing, accepting any requested index below
 * the vector count.
 */
package app.canvas.factory;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageWriteNode;

public class TrivialStrategy implements PlacementStrategy, Storable
{
    public TrivialStrategy()
    {
    }

    public void attach(Object object)
    {
    }

    public int checkIndex(Vector2D[] myVectors, int requestedIndex)
    {
        // Only the upper bound is checked. With three vectors, 2 gives 2 and 3 gives -1, while a
        // negative request comes back unchanged.
        int actualIndex=(requestedIndex< myVectors.length) ? requestedIndex : -1;
        return actualIndex;
    }

    public String getTypeID()
    {
        return "trivial-strategy";
    }

    public void save(StorageWriteNode node) throws StorageException
    {
    }
}
