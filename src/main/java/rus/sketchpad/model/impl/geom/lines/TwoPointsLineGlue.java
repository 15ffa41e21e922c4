package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

/**
 * Прямая, проходящая через две точки.
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/geom/lines/TwoPointsLineGlue.xml")
public class TwoPointsLineGlue extends PointPairSegmentGlue {
	/**
	 * Конструирует соединение двух точек.
	 * 
	 * @param first
	 *            первая точка
	 * @param second
	 *            вторая точка
	 */
	public TwoPointsLineGlue(IPointObject first, IPointObject second) {
		// The type key passed to the superclass differs from the one used by the other point-pair
		// glues.
		super(first, second, "line-glue:two-points");
	}

	public TwoPointsLineGlue(StorageReadNode node) throws StorageException {
		// The loading constructor uses the same type key as the first constructor.
		super(node, "line-glue:two-points");
	}

}
