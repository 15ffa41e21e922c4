/*
 * Immutable description of a parent slot: the type a parent must have, whether the reference is
 * hard, and whether the parent is required.
 */
package app.canvas.factory;

import rus.sketchpad.model.IParentMetadata;

/**
 * Metadata for parents.
 */
public class ParentMetadata implements IParentMetadata
{
    private final Class allowedType;
    private final boolean hardReference;
    private final boolean weak;

	public ParentMetadata(Class allowedType, 
						  boolean strongReference, boolean required)
	{
        this.allowedType = allowedType;
        this.hardReference = strongReference;
        this.weak = required;
    }

    public Class getAllowedType()
    {
        return allowedType;
    }

    public boolean isHardReference()
    {
        return hardReference;
    }

    /**
     * Returns the constructor's third argument, stored in the field weak.
     */
    public boolean isRequired()
    {
        return weak;
    }

}
