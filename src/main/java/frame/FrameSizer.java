/*
 * Reports a frame object's on-screen size by mapping its space's frame rectangle to screen
 * coordinates.
 */
package frame;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.impl.decorative.components.SizeProvider;
import rus.sketchpad.view.ISpace;

public class FrameSizer implements SizeProvider
{
	private final IFrameObject frameObject;

	public FrameSizer(IFrameObject frameObject)
	{
		this.frameObject = frameObject;
	}

    public Dimension getSize()
	{
		ISpace space = frameObject.getSpace();
		Rectangle2D rect = space.toScreen(space.getFrame());

		// The casts truncate rather than round, so a 120.9 by 80.5 rectangle gives a 120 by 80
		// dimension.
		return new Dimension(((int)rect.getWidth()), ((int)rect.getHeight()));
	}

	/**
	 * Fixed value, independent of the frame.
	 */
	public float getVerticalAlignment()
	{
		return 1.0f;
	}
}
