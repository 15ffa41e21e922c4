/*
 * Accepts a canvas object only when it is neither the excluded object itself nor strictly
 * dependent on it.
 */
package rus.sketchpad.gui.dialogs;

import filter.Filter;

import rus.sketchpad.model.ICanvasObject;

public class CanvasObjectFilter implements Filter
{
    private final ICanvasObject excludedObject;

    public CanvasObjectFilter(ICanvasObject excludedObject)
    {
        this.excludedObject = excludedObject;
    }

    public boolean evaluate(ICanvasObject object)
    {
        return object != excludedObject && !object.doesStrictlyDependOn(excludedObject);
    }
}
