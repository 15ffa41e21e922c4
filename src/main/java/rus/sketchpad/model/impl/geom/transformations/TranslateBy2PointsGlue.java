/*
 * Builds a translation for the controlled transformation component from the vector that starts at
 * firstPoint and ends at secondPoint. The two points are parents at indices 0 and 1, and
 * substitute re-reads them from there. validate rebuilds the translation and the label from the
 * current positions. substitute refuses to make the two endpoints the same object.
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
 * Determines translation of the figure using two points: start and end of the vector of translation
 *
 */
public class TranslateBy2PointsGlue extends AbstractDependentGlue implements IMovableGlue {
    protected IPointObject firstPoint;
    protected IPointObject secondPoint;

    /**
     * Registering firstPoint before secondPoint fixes index 0 as the start and index 1 as the end.
     */
    public TranslateBy2PointsGlue(IPointObject firstPoint, IPointObject secondPoint) {
        super("transformation-glue:translation-two-points");
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        addParent(this.firstPoint);
        addParent(this.secondPoint);
    }

    /**
     * Reads the same keys that save writes and registers parents in the same order as the other
     * constructor.
     */
    public TranslateBy2PointsGlue(StorageReadNode node) throws StorageException {
        super(node, "transformation-glue:translation-two-points");
        firstPoint = (IPointObject) node.subNode("first-point").getObject();
        secondPoint = (IPointObject) node.subNode("second-point").getObject();
        addParent(firstPoint);
        addParent(secondPoint);
    }


    public Class getParentType(int index) {
        if (index < 2) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 2 but got " + index);
    }

    /**
     * The translation is the difference p2 − p1. For example, a first point at (1,2) and a second
     * at (4,6) give a shift of (3,4).
     */
    public void validate() {
        TransformationComponent transObj = (TransformationComponent) getControlledObject();
        Vector2D p1 = firstPoint.getVector();
        Vector2D p2 = secondPoint.getVector();
        Vector2D movement = p2.diff(p1);
        // setToTranslation replaces the whole matrix, so earlier validate results do not
        // accumulate.
        transObj.getTransformImpl().setToTranslation(movement.x, movement.y);
        // Builds a label such as "T[AB]" from the start and end labels.
        transObj.setText("T[" + firstPoint.getLabel() + secondPoint.getLabel() + "]");
    }

    public boolean isDepends(ICanvasObject dependent) {
        return firstPoint == dependent || secondPoint == dependent || firstPoint.isDepends(dependent) || secondPoint.isDepends(dependent);
    }

    public boolean isParentsValid() {
        return firstPoint.isValid() && secondPoint.isValid();
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D offset) {
        return Vector2D.ZERO;
    }

    /**
     * Replacing one endpoint with the other would make both parents the same object, so, for
     * example, setFirstPoint(getSecondPoint()) throws here before the parent list is touched.
     */
    public boolean substitute(ICanvasObject originalParent, ICanvasObject substType) {
        if (originalParent == firstPoint && substType == secondPoint || originalParent == secondPoint && substType == firstPoint) {
            throw new SubstituteException(SketchpadResources.getString("error.substitute.vector-same-points"));
        }
        if (!replaceParent(originalParent, substType))
            return false;
        // Both fields are refreshed by index because only one of them changed and the list holds
        // the current pair.
        firstPoint = (IPointObject) getParentsInternal().get(0);
        secondPoint = (IPointObject) getParentsInternal().get(1);
        getControlledObject().parentReplaced(originalParent, substType);
        return true;
    }

    /**
     * Shifts the controlled component by the full offset and returns it unchanged.
     */
    public Vector2D move(Vector2D offset) {
        ((IComponentObject) getControlledObject()).shiftLocation(offset);
        return offset;
    }

    /**
     * The key names must match those read by the storage constructor.
     */
    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("first-point").put(firstPoint);
        node.subNode("second-point").put(secondPoint);
    }

    public IPointObject getFirstPoint() {
        return firstPoint;
    }

    /**
     * Both setters go through substitute, so the same-endpoint check and the parent-list update
     * apply.
     */
    public void setFirstPoint(IPointObject point) {
        substitute(firstPoint, point);
    }

    public IPointObject getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(IPointObject point) {
        substitute(secondPoint, point);
    }
}
