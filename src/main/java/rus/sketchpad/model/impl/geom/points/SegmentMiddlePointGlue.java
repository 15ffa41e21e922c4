/*
 * Keeps a point at a set parameter along a line object, which is its single parent. validate asks
 * the segment for the coordinate at parameter and writes it into the controlled point.
 * setParameter and substitute change those inputs and then invalidate or notify. The segment is
 * saved and loaded under the "otrezok" key, so both sides must use that name.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;
import glue.PointObjectFactory;

public class SegmentMiddlePointGlue extends AbstractDependentGlue implements IMovableGlue  {

    private ILineObject segment;
    /**
     * Position along the segment passed to toCoordinate; 0.5 is the initial value and also the
     * value handed to getDouble as its fallback when loading.
     */
    private double parameter = 0.5D;

    public SegmentMiddlePointGlue(ILineObject s, double parameter) {
        super(PointObjectFactory.MIDDLE_GLUE_TYPE_ID);
        addParent(s);
        this.parameter = parameter;
        segment = s;
    }

    public SegmentMiddlePointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, PointObjectFactory.MIDDLE_GLUE_TYPE_ID);
        segment = (ILineObject) loadNode.subNode("otrezok").getObject();
        addParent(segment);
        parameter = loadNode.subNode("parameter").getDouble(parameter);
    }

    public ILineObject getOtrezok() {
        return segment;
    }

    /**
     * Goes through substitute so that the parent list and the segment field change together.
     */
    public void setOtrezok(ILineObject newOtrezok) {
        substitute(segment, newOtrezok);
    }

    public Class getParentType(int index) {
        if (index == 0) {
            return ILineObject.class;
        }
        throw new IllegalArgumentException("Index can be 0 but got " + index);
    }

    public void validate() {
        ((PointObject)getControlledObject()).setVector(getOtrezok().toCoordinate(parameter));
    }

    public boolean isParentsValid() {
        return segment.isValid();
    }

    public boolean isDepends(ICanvasObject o) {
        return o == segment || segment.isDepends(o);
    }

    /**
     * Movement passes through unchanged in both directions: each method returns the delta it
     * received.
     */
    public Vector2D transferMovement(ICanvasObject endPoint, Vector2D startDelta) {
        return startDelta;
    }

    public Vector2D move(Vector2D delta) {
        return delta;
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        if (!replaceParent(oldParent, newParent)) {
            return false;
        }
        // The field is re-read from the parent list rather than cast from newParent, so it matches
        // whatever replaceParent stored.
        segment = (ILineObject) getParentsInternal().get(0);
        hierarchyChanged(getControlledObject(), oldParent, newParent);
        return true;
    }

    public double getParameter() {
        return parameter;
    }

    public void setParameter(double parameter) {
        this.parameter = parameter;
        getControlledObject().invalidate();
    }

    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("otrezok").put(segment);
        storeNode.subNode("parameter").put(parameter);
    }
}
