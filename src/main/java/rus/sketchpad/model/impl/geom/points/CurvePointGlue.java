/*
 * Keeps a dependent point on a parametric curve at a stored parameter value. validate maps the
 * parameter to a coordinate on the curve, or marks the point invalid when the curve rejects the
 * parameter. Dragging goes through move, which projects the dragged position back onto the curve
 * and stores that parameter, so the point slides along the curve. Movement of the curve itself
 * passes no offset to the point. The curve and the parameter are persisted under the keys curve
 * and parameter.
 */
package rus.sketchpad.model.impl.geom.points;

import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import glue.PointObject;

/**
 * Point which belongs to curve.
 */
public class CurvePointGlue extends AbstractDependentGlue implements IMovableGlue {
    private IParametricCurveObject curve;

    /**
     * A position in the curve's own parametrisation; whether it is usable is decided by
     * curve.isParameterValid.
     */
    private double parameter = 0.0D;

    public CurvePointGlue(IParametricCurveObject curve, double parameter) {
        super("point-glue:curve");
        addParent(curve);
        this.parameter = parameter;
        this.curve = curve;
    }

    public CurvePointGlue(StorageReadNode loadNode) throws StorageException {
        super(loadNode, "point-glue:curve");
        this.curve = (IParametricCurveObject) loadNode.subNode("curve").getObject();
        addParent(curve);
        // The field's initial 0.0 is passed as the argument to getDouble.
        this.parameter = loadNode.subNode("parameter").getDouble(parameter);
        if (curve instanceof IArcObject && parameter > 1.0F) {
        }
    }

    public IParametricCurveObject getCurve() {
        return curve;
    }

    public void setCurve(IParametricCurveObject curve) {
        // Goes through substitute so that the parent list and the controlled point are updated
        // along with the field.
        substitute(this.curve, curve);
    }

    public Class getParentType(int parentIndex) {
        if (parentIndex == 0) {
            return IParametricCurveObject.class;
        } else {
            throw new IllegalArgumentException("Index can be 0 but got " + parentIndex);
        }
    }

    public void validate() {
        PointObject pt = (PointObject) getControlledObject();

        if (curve.isParameterValid(parameter)) {
            pt.setVector(curve.toCoordinate(parameter));
        } else {
            pt.markInvalid();
        }
    }

    public boolean isParentsValid() {
        return curve.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return object == curve || curve.isDepends(object);
    }


    public Vector2D transferMovement(ICanvasObject parent, Vector2D delta) {
        // Returns zero, so a moving curve adds no offset; the point's position comes only from the
        // parameter in validate.
        return Vector2D.ZERO;
    }

    public Vector2D move(Vector2D delta) {
        // The dragged position, old vector plus delta, is mapped to the nearest parameter the
        // curve reports, and the result is the offset actually achieved on the curve. This can
        // differ from delta when the drag leaves the curve.
        Vector2D oldVector = ((IPointObject) getControlledObject()).getVector();
        setParameter(curve.toParametric(oldVector.translate(delta)));
        Vector2D newVector = curve.toCoordinate(parameter);
        return newVector.diff(oldVector);
    }

    public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) {
        if (!replaceParent(oldParent, newParent)) {
            return false;
        } else {
            // The field is re-read from the parent list after the swap.
            curve = (IParametricCurveObject) getParentsInternal().get(0);
            ((PointObject) getControlledObject()).parentReplaced(oldParent, newParent);
            return true;
        }
    }

    public double getParameter() {
        return parameter;
    }

    public void setParameter(double parameter) {
        // The point is invalidated so that its coordinate is recomputed from the new parameter.
        this.parameter = parameter;
        ((PointObject) getControlledObject()).invalidate();
    }

    @Override
    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("curve").put(curve);
        storeNode.subNode("parameter").put(parameter);
    }
}
