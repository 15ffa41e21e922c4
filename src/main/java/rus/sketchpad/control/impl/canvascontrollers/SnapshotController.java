/*
 * Hit-tests a TordeLiaObject through its snapshot shapes, each a ShapeRenderer checked in the
 * controller's space. A point is near (distance 0) if any snapshot contains it and far
 * (Double.MAX_VALUE) otherwise. A rectangle hits if any snapshot intersects it, so with no
 * snapshots both tests miss.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tordelia.TordeLiaFactory;
import tordelia.TordeLiaObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ShapeRenderer;
import rus.sketchpad.view.ViewCanvas;

public class SnapshotController extends AbstractCanvasController {

	private static final Log log = LogFactory.getLog(SnapshotController.class);

	/**
	 * Both constants use proximity class 3, matching getProximityClass, which makes this an
	 * all-or-nothing distance.
	 */
	public static final ProximityDistance FAR_PROXIMITY = new ProximityDistance(
			Double.MAX_VALUE, 3);
	public static final ProximityDistance NEAR_PROXIMITY = new ProximityDistance(
			0.0, 3);

	public SnapshotController(TordeLiaFactory factory, TordeLiaObject object) {
		super(factory, object);
	}

	@Override
	protected ProximityDistance getProximityTo(ISheet sheet, ViewCanvas canvas,
			Vector2D point) {
		ISpace space = getSpace();
		for (Iterator it = ((TordeLiaObject) object).getSnapshots().iterator(); it
				.hasNext();) {
			// Elements are cast to ShapeRenderer, and the loop stops at the first shape that
			// contains the point.
			ShapeRenderer shape = (ShapeRenderer) it.next();
			if (shape.containsPoint(point, space)) {
				return NEAR_PROXIMITY;
			}
		}
		return FAR_PROXIMITY;
	}

	@Override
	protected boolean intersectsModelRect(ISheet sheet, ViewCanvas canvas,
			Rectangle2D rect) {
		ISpace space = getSpace();
		for (Iterator it = ((TordeLiaObject) object).getSnapshots().iterator(); it
				.hasNext();) {
			ShapeRenderer shape = (ShapeRenderer) it.next();
			if (shape.intersects(rect, space)) {
				return true;
			}
		}
		return false;
	}

	public int getProximityClass() {
		return 3;
	}

}
