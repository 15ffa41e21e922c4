/*
 * Builds a rotation about rotationCenter whose angle is taken from three points: a start point, an
 * angle vertex and an end point. The four parents are registered in the order first point, angle
 * vertex, second point, rotation center. substitute re-reads the fields by those indices. validate
 * rebuilds the rotation and the label from the current point positions. substitute refuses
 * replacements that would make the angle points coincide.
 */
package rus.sketchpad.model.impl.geom.transformations;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import app.transform3.TransformationComponent;

/**
 * Determines rotation of the figure around a rotation center by the angle given by three points:
 * start point, angle vertex and end point.
 *
 */
public class RotateBy3PointsGlue extends AbstractDependentGlue implements IMovableGlue {
    private IPointObject firstPoint;
    private IPointObject angleCenterPoint;
    private IPointObject secondPoint;
    private IPointObject rotationCenter;

    /**
     * The constructor takes its arguments in the order first, second, vertex, rotation center, but
     * registers parents as first, vertex, second, rotation center. Index 1 is therefore the vertex
     * and index 2 is the second point.
     */
    public RotateBy3PointsGlue(IPointObject firstPoint, IPointObject secondPoint, IPointObject centerPoint, IPointObject rotationCenter) {
        super("transformation-glue:rotation-three-points");
        this.firstPoint = firstPoint;
        this.angleCenterPoint = centerPoint;
        this.secondPoint = secondPoint;
        this.rotationCenter = rotationCenter;
        addParent(firstPoint);
        addParent(centerPoint);
        addParent(secondPoint);
        addParent(rotationCenter);
    }

    /**
     * Reads the same keys that save writes, in the same parent order as the other constructor.
     */
    public RotateBy3PointsGlue(StorageReadNode node) throws StorageException {
        super(node, "transformation-glue:rotation-three-points");
        firstPoint = (IPointObject) node.subNode("first-point").getObject();
        angleCenterPoint = (IPointObject) node.subNode("center-point").getObject();
        secondPoint = (IPointObject) node.subNode("second-point").getObject();
        rotationCenter = (IPointObject) node.subNode("rotation-center").getObject();
        addParent(firstPoint);
        addParent(angleCenterPoint);
        addParent(secondPoint);
        addParent(rotationCenter);
    }

    /**
     * Every index below 4 maps to IPointObject, covering the three angle points and the rotation
     * center.
     */
    public Class getParentType(int index) {
        if (index < 4) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 4 but got " + index);
    }

    public void validate() {
        TransformationComponent transObj = (TransformationComponent) getControlledObject();
        Vector2D p1 = firstPoint.getVector();
        Vector2D center = angleCenterPoint.getVector();
        Vector2D p2 = secondPoint.getVector();
        // This local shadows the field, so the label below uses this.rotationCenter to reach the
        // point object.
        Vector2D rotationCenter = this.rotationCenter.getVector();
        Vector2D v1 = p1.diff(center);
        // The angle is the phi() of the vertex-to-second vector minus the phi() of the
        // vertex-to-first vector. For example, phi values of 2.0 and 0.5 give phi = 1.5. The
        // result is not normalised, which does not matter to the rotation.
        double phi = p2.diff(center).phi() - v1.phi();
        // setToRotation replaces the whole matrix, so results from earlier validate calls never
        // accumulate.
        transObj.getTransformImpl().setToRotation(phi, rotationCenter.x, rotationCenter.y);
        // Builds a label such as "R[O, ABC]": the rotation center, then start, vertex and end.
        transObj.setText("R[" + this.rotationCenter.getLabel() + ", " + firstPoint.getLabel() + angleCenterPoint.getLabel() + secondPoint.getLabel() + "]");
    }

    /**
     * Reports a dependency if any of the four points is the object itself or depends on it.
     */
    public boolean isDepends(ICanvasObject dependent) {
        return angleCenterPoint == dependent || angleCenterPoint.isDepends(dependent) ||
                firstPoint == dependent || firstPoint.isDepends(dependent) ||
                secondPoint == dependent || secondPoint.isDepends(dependent) ||
                rotationCenter == dependent || rotationCenter.isDepends(dependent);
    }

    public boolean isParentsValid() {
        return angleCenterPoint.isValid() && firstPoint.isValid() && secondPoint.isValid() && rotationCenter.isValid();
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D offset) {
        return Vector2D.ZERO;
    }

    /**
     * Rejects substitutions in which one angle point would be replaced by an object that already
     * fills another angle slot, in the patterns listed. For example, with first = A, vertex = B
     * and second = B, calling substitute(A, B) throws. The rotation center is not part of this
     * check.
     */
    public boolean substitute(ICanvasObject originalParent, ICanvasObject substType) {
        if (firstPoint == originalParent && angleCenterPoint == substType && secondPoint == substType ||
                firstPoint == originalParent && angleCenterPoint == originalParent && secondPoint == substType ||
                firstPoint == originalParent && angleCenterPoint == substType && secondPoint == originalParent ||
                firstPoint == substType && angleCenterPoint == originalParent && secondPoint == substType ||
                firstPoint == substType && angleCenterPoint == substType && secondPoint == originalParent) {
            throw new SubstituteException(SketchpadResources.getString("error.substitute.angle-same-points"));
        }
        if (!replaceParent(originalParent, substType))
            return false;
        // Fields are re-read by index. A replacement that is not a point is rethrown as a
        // SubstituteException.
        try {
            firstPoint = (IPointObject) getParentsInternal().get(0);
            angleCenterPoint = (IPointObject) getParentsInternal().get(1);
            secondPoint = (IPointObject) getParentsInternal().get(2);
            rotationCenter = (IPointObject) getParentsInternal().get(3);
            getControlledObject().parentReplaced(originalParent, substType);
            return true;
        } catch (ClassCastException ex) {
            throw new SubstituteException((ICanvasObject) this, originalParent, substType, ex);
        }
    }

    public Vector2D move(Vector2D offset) {
        ((IComponentObject) getControlledObject()).shiftLocation(offset);
        return offset;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("first-point").put(firstPoint);
        node.subNode("center-point").put(angleCenterPoint);
        node.subNode("second-point").put(secondPoint);
        node.subNode("rotation-center").put(rotationCenter);
    }

    public IPointObject getAngleCenterPoint() {
        return angleCenterPoint;
    }

    /**
     * Each setter routes through substitute, so the same-point guard and the parent bookkeeping
     * apply.
     */
    public void setAngleCenterPoint(IPointObject point) {
        substitute(angleCenterPoint, point);
    }

    public IPointObject getFirstPoint() {
        return firstPoint;
    }

    public void setFirstPoint(IPointObject point) {
        substitute(firstPoint, point);
    }

    public IPointObject getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(IPointObject point) {
        substitute(secondPoint, point);
    }

    public IPointObject getRotationCenter() {
        return rotationCenter;
    }

    public void setRotationCenter(IPointObject point) {
        substitute(rotationCenter, point);
    }
}
