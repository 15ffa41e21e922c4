/*
 * Hit-tests a decorative stroke against its computed area. Rectangle selection succeeds when the
 * area intersects the rectangle. A point scores distance 0 inside the area and Double.MAX_VALUE
 * outside, both in proximity class 1, the value getProximityClass returns.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.Rectangle;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.impl.decorative.stroke.DecorativeStroke;
import rus.sketchpad.model.impl.decorative.stroke.StrokeComponent;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.StrokeRenderer;

public class StrokeCanvasController extends AbstractCanvasController
{
	/**
	 * The two results hold no per-call data, so they are shared constants.
	 */
	private static final ProximityDistance NEAR_RESULT = new ProximityDistance(0.0, 1);
	private static final ProximityDistance FAR_RESULT = new ProximityDistance(Double.MAX_VALUE, 1);

	public StrokeCanvasController(StrokeComponent renderer, DecorativeStroke model)
	{
		super(renderer, model);
	}

	@Override
	public boolean hitTestRect(ISheet activeSheet, ViewCanvas activeCanvas, Rectangle rect)
	{
		// The area is recomputed from the stroke model on every call, so it follows edits without
		// caching.
		return StrokeRenderer.computeStrokeArea((DecorativeStroke) object).intersects(rect);
	}

	@Override
	public ProximityDistance hitTest(ISheet activeSheet, ViewCanvas activeCanvas, Point screenPoint)
	{

		return (StrokeRenderer.computeStrokeArea((DecorativeStroke) object).contains(screenPoint)) ? NEAR_RESULT : FAR_RESULT;
	}

	public int getProximityClass()
	{
		return 1;
	}
}
