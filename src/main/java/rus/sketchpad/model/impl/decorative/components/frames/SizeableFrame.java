/*
 * Reports a frame's size in screen pixels: it converts the frame's own space bounds to screen
 * coordinates and truncates the width and height to int.
 */
package rus.sketchpad.model.impl.decorative.components.frames;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.impl.decorative.components.ISizeable;
import rus.sketchpad.view.ISpace;

public class SizeableFrame implements ISizeable {
	private final IFrameObject frame;

	public SizeableFrame(IFrameObject frame) {
		this.frame = frame;
	}

	public Dimension getSize() {
		ISpace space = frame.getSpace();

		Rectangle2D rect = space.toScreen(space.getFrame());
		return new Dimension((int) rect.getWidth(), (int) rect.getHeight());
	}
}
