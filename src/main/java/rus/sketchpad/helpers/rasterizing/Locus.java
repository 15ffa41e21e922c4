package rus.sketchpad.helpers.rasterizing;

import java.awt.geom.Rectangle2D;
import java.util.List;

import rus.sketchpad.helpers.ParametricCurve;
import rus.sketchpad.model.Vector2D;

public interface Locus extends Curve {
    LocusNode getStart();

    Rectangle2D getBounds();

    /**
     * Distance from the point to the sampled polyline.
     */
    double ldistance(Vector2D vector2D);

    boolean isEmpty();

    Vector2D[] getValues();

    ParametricCurve getFunction();

    int size();

    boolean doesParameterWrap();

    List getExtrema();

    /**
     * Returns a new locus built from a filtered copy of the node chain; this one is not changed.
     */
    Locus filter(gnu.trove.TObjectFunction filter);

    /**
     * Returns a new locus whose points are this one's passed through the function (a null point,
     * a gap, is passed too); this one is not changed.
     */
    default Locus map(gnu.trove.TObjectFunction function) {
        return filter(function);
    }

    default LocusNode getFirstNode() {
        return getStart();
    }

    default LocusNode getFirst() {
        return getStart();
    }

    default LocusNode getHead() {
        return getStart();
    }
}
