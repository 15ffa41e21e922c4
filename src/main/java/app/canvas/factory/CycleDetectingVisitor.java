/*
 * Records each object a hierarchy walk reaches so none is visited twice, and aborts the whole walk
 * with StopProcessingException when it reaches the stop object; reset rearms it for a new walk.
 */
package app.canvas.factory;

import gnu.trove.THashSet;

import java.util.Set;

import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.model.ICanvasObject;

/**
 * This visitor stops traversing if visiting object equals to specified start object.
 */
public class CycleDetectingVisitor extends AbstractHierarchyVisitor
{
    private final Set visited = new THashSet();
    private ICanvasObject stopObject;

    public CycleDetectingVisitor(ICanvasObject startObject)
    {
        reset(startObject);
    }

    @Override
    protected boolean shouldVisit(ICanvasObject obj) throws StopProcessingException
    {
        if ( visited.contains(obj) )
        {
            return false;
        }
        // The stop object is never added to visited, so every arrival at it throws.
        if ( obj == stopObject )
            throw new StopProcessingException();
        visited.add(obj);
        return true;
    }

    public void reset(ICanvasObject stopObject)
    {
        this.stopObject = stopObject;
        visited.clear();
    }
}
