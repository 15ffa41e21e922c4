/*
 * Base for glue that has no parent objects: validation and parent visiting do nothing, parent
 * lists are empty, it depends on no object, and in movement it may always move by itself and keeps
 * its own shift because no parent shifts exist to combine.
 */
package app.canvas.factory;

import java.util.Collections;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageReadNode;

public abstract class GlueBase extends AbstractGlue implements IMovableGlue, IObjectMovementMetadata
{
    public GlueBase(StorageReadNode node, String uid)
    {
        super(node, uid);
    }
    public GlueBase(String uid)
    {
        super(uid);
    }
    
    
    public void validate(InvalidationFlags flags)
    {
        // has no parents
    }


    public boolean isParentsValid()
    {
        return true;
    }


    public List getParents()
    {
        return Collections.EMPTY_LIST;
    }

    /**
     * No index is valid here, since getParents is always empty, so every call throws.
     */
    public Class getParentType(int index)
    {
        throw new IllegalArgumentException("There are no parents for empty glue");
    }

    public boolean doesStrictlyDependsOn(ICanvasObject obj)
    {
        return false;
    }

    public void visitParents(IHierarchyVisitor visitor)
    {
        // has no parents to visit
    }

    
    ////////////////////////////
    //// IObjectMovementMetadata implementation

	public boolean canMoveByOwn(ICanvasObject object, Vector2D shift)
	{
        return true;
	}
	public List getMovementParents(ICanvasObject object)
	{
		return Collections.EMPTY_LIST;
	}

	/**
	 * With no parents the shift array must be empty (checked only when assertions are enabled),
	 * and myShift is returned unchanged as the resulting shift.
	 */
	public Vector2D spread(ICanvasObject movingParentToChildShift, Vector2D myShift,
			Vector2D[] parentShifts)
	{
	    // No parents
	    assert parentShifts.length == 0 : "No parents! but got " + parentShifts.length + " parents shifts array length";
		return myShift;
	}

}
