/*
 * Glue with no constraints: a move shifts the owning frame object by the full vector and accepts
 * that vector unchanged.
 */
package frame;

import app.canvas.factory.GlueBase;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

public class EmptyGlue extends GlueBase
{
	public EmptyGlue()
	{
		super("frame:empty-glue");
	}

	public EmptyGlue(StorageReadNode node) throws StorageException
	{
		super(node, "frame:empty-glue");
	}

	public Vector2D move(Vector2D v)
	{
		// The cast requires the owner to be a SketchFrameObject; any other owner throws
		// ClassCastException.
		SketchFrameObject owner = (SketchFrameObject)getOwner();
		owner.setLocation(owner.getLocation().translate(v));
		return v;
	}
}
