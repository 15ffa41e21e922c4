/*
 * Turns five point parents into a homothety, which is a uniform scaling about a center, for the
 * controlled transformation component. The scale ratio is the distance from point1 to point2
 * divided by the distance from point3 to point4. The points are registered as parents in the fixed
 * order point1, point2, point3, point4, center, and substitute re-reads the fields by those same
 * indices, so both constructors and substitute must keep that order. validate rebuilds the affine
 * transform and the display label from the current point positions. Storage round-trips through
 * the named sub-nodes that save writes and the storage constructor reads.
 */
package rus.sketchpad.model.impl.geom.transformations;

import java.awt.geom.AffineTransform;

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
 * Determines a homothety of a figure using four points for the ratio and a center point.
 *
 */
public class HomothetyBy4PointsGlue extends AbstractDependentGlue implements IMovableGlue {
    private IPointObject point1;
    private IPointObject point2;
    private IPointObject point3;
    private IPointObject point4;
    private IPointObject centerPoint;

    /**
     * The addParent order fixes the parent indices 0 to 4 that getParentType and substitute rely
     * on.
     */
    public HomothetyBy4PointsGlue(IPointObject point1, IPointObject point2, IPointObject point3, IPointObject point4, IPointObject centerPoint) {
        super("transformation-glue:homothety-four-points");
        this.point1 = point1;
        this.point2 = point2;
        this.point3 = point3;
        this.point4 = point4;
        this.centerPoint = centerPoint;
        addParent(point1);
        addParent(point2);
        addParent(point3);
        addParent(point4);
        addParent(centerPoint);
    }

    /**
     * Reads the same sub-node keys that save writes and registers parents in the same order as the
     * other constructor, so a loaded glue behaves like a freshly built one.
     */
    public HomothetyBy4PointsGlue(StorageReadNode node) throws StorageException {
        super(node, "transformation-glue:homothety-four-points");
        point1 = (IPointObject) node.subNode("point1").getObject();
        point2 = (IPointObject) node.subNode("point2").getObject();
        point3 = (IPointObject) node.subNode("point3").getObject();
        point4 = (IPointObject) node.subNode("point4").getObject();
        centerPoint = (IPointObject) node.subNode("center").getObject();
        addParent(point1);
        addParent(point2);
        addParent(point3);
        addParent(point4);
        addParent(centerPoint);
    }

    /**
     * Every index below 5 maps to IPointObject, matching the five registered point parents.
     */
    public Class getParentType(int index) {
        if (index < 5) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 5 but got " + index);
    }

    /**
     * The transform maps a point x to c + coef * (x - c). For example, with c = (1,1), |p1p2| = 4
     * and |p3p4| = 2, coef is 2 and the point (2,3) goes to (3,5). When p3.distance(p4) is 0,
     * double division makes coef non-finite.
     */
    public void validate() {
        TransformationComponent transObj = (TransformationComponent) getControlledObject();
        Vector2D p1 = point1.getVector();
        Vector2D p2 = point2.getVector();
        Vector2D p3 = point3.getVector();
        Vector2D p4 = point4.getVector();
        Vector2D c = centerPoint.getVector();
        double coef = p1.distance(p2) / p3.distance(p4);
        // The component's transform object is changed in place. setToIdentity is needed because
        // translate and scale concatenate onto the current matrix, so without it each validate
        // would compound onto the previous result.
        AffineTransform transform = transObj.getTransformImpl();
        transform.setToIdentity();
        transform.translate(c.x, c.y);
        transform.scale(coef, coef);
        transform.translate(-c.x, -c.y);
        // Builds a label such as "H[O,AB/CD]": the center first, then the two point pairs whose
        // distances form the ratio.
        transObj.setText("H[" + centerPoint.getLabel() + "," + point1.getLabel() + point2.getLabel() + "/" + point3.getLabel() + point4.getLabel() + "]");
    }

    /**
     * Reports a dependency if any of the five points is the object itself or depends on it.
     */
    public boolean isDepends(ICanvasObject dependent) {
        return point1 == dependent || point1.isDepends(dependent) ||
                point2 == dependent || point2.isDepends(dependent) ||
                point3 == dependent || point3.isDepends(dependent) ||
                point4 == dependent || point4.isDepends(dependent) ||
                centerPoint == dependent || centerPoint.isDepends(dependent);
    }

    public boolean isParentsValid() {
        return point1.isValid() && point2.isValid() && point3.isValid() && point4.isValid() && centerPoint.isValid();
    }

    /**
     * Returns a zero offset whatever the parent or offset.
     */
    public Vector2D transferMovement(ICanvasObject parent, Vector2D offset) {
        return Vector2D.ZERO;
    }

    /**
     * replaceParent swaps the entry in the parent list, then all five fields are re-read by index.
     * If the replacement is not a point, the cast fails and is rethrown as a SubstituteException.
     * On success the controlled object is told about the swap.
     */
    public boolean substitute(ICanvasObject originalParent, ICanvasObject substType) {
        if (!replaceParent(originalParent, substType))
            return false;
        try {
            point1 = (IPointObject) getParentsInternal().get(0);
            point2 = (IPointObject) getParentsInternal().get(1);
            point3 = (IPointObject) getParentsInternal().get(2);
            point4 = (IPointObject) getParentsInternal().get(3);
            centerPoint = (IPointObject) getParentsInternal().get(4);
            getControlledObject().parentReplaced(originalParent, substType);
            return true;
        } catch (ClassCastException ex) {
            throw new SubstituteException((ICanvasObject) this, originalParent, substType, ex);
        }
    }

    /**
     * Shifts the controlled component by the full offset and reports that same offset back.
     */
    public Vector2D move(Vector2D offset) {
        ((IComponentObject) getControlledObject()).shiftLocation(offset);
        return offset;
    }

    /**
     * The key names must stay in step with the storage constructor.
     */
    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("point1").put(point1);
        node.subNode("point2").put(point2);
        node.subNode("point3").put(point3);
        node.subNode("point4").put(point4);
        node.subNode("center").put(centerPoint);
    }

    public IPointObject getPoint1() {
        return point1;
    }

    /**
     * Each setter routes through substitute so the parent list, the field and the controlled
     * object stay consistent. The boolean result is discarded.
     */
    public void setPoint1(IPointObject point) {
        substitute(point1, point);
    }

    public IPointObject getPoint2() {
        return point2;
    }

    public void setPoint2(IPointObject point) {
        substitute(point2, point);
    }

    public IPointObject getPoint3() {
        return point3;
    }

    public void setPoint3(IPointObject point) {
        substitute(point3, point);
    }

    public IPointObject getPoint4() {
        return point4;
    }

    public void setPoint4(IPointObject point) {
        substitute(point4, point);
    }

    public IPointObject getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(IPointObject point) {
        substitute(centerPoint, point);
    }

}
