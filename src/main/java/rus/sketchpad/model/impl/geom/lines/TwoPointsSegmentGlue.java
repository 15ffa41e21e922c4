/*
 * Binds the two-point pair glue to the type id "segment-glue:two-points" for both direct and
 * storage construction, with its description resource attached through TypeDescription.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/lines/TwoPointsLineSegmentGlue.xml")
public class TwoPointsSegmentGlue extends PointPairSegmentGlue {
    public TwoPointsSegmentGlue(IPointObject firstPoint, IPointObject secondPoint) {
        super(firstPoint, secondPoint, "segment-glue:two-points");
    }

    public TwoPointsSegmentGlue(StorageReadNode node) throws StorageException {
        super(node, "segment-glue:two-points");
    }
}
