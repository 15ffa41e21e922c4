/*
 * Builds a reflection across a single line parent for the controlled transformation component.
 * validate recomputes the reflection matrix and the label from the line's current tangent and
 * position. The line is the only parent, at index 0, and substitute re-reads it from there.
 */
package rus.sketchpad.model.impl.geom.transformations;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import app.transform3.TransformationComponent;

/**
 * Determines reflection of the figure in relation of a line.
 *
 */
public class ReflectedByLineGlue extends AbstractDependentGlue implements IMovableGlue {
    protected ILineObject mirror;

    public ReflectedByLineGlue(ILineObject mirror) {
        super("transformation-glue:reflection-line");
        this.mirror = mirror;
        addParent(mirror);
    }

    public ReflectedByLineGlue(StorageReadNode node) throws StorageException {
        super(node, "transformation-glue:reflection-line");
        mirror = (ILineObject) node.subNode("mirror").getObject();
        addParent(mirror);
    }

    public Class getParentType(int index) {
        if (index < 1)
            return ILineObject.class;
        throw new IllegalArgumentException("Index can be 0 only, but got " + index);
    }

    /**
     * The code derives a unit normal (a, b) from the tangent, and c so that a*x + b*y + c = 0
     * holds at toCoordinate(0). It then loads the reflection x' = x - 2(a*x + b*y + c)(a, b) into
     * the matrix. For example, a line through (0,2) with tangent (1,0) gives a = 0, b = -1 and c =
     * 2, so y' = -y + 4 and the point (3,1) maps to (3,3).
     */
    public void validate() {
        TransformationComponent transObj = (TransformationComponent) getControlledObject();
        double a = mirror.tangent().y / mirror.tangent().abs();
        double b = -mirror.tangent().x / mirror.tangent().abs();
        double c = -(a * mirror.toCoordinate(0).x + b * mirror.toCoordinate(0).y);
        transObj.getTransformImpl().setTransform(1 - 2 * a * a, -2 * a * b, -2 * a * b, 1 - 2 * b * b, -2 * a * c, -2 * b * c);
        // Builds a label such as "S[l]" from the mirror line's label.
        transObj.setText("S[" + mirror.getLabel() + "]");
    }

    public boolean isDepends(ICanvasObject dependent) {
        return mirror == dependent || mirror.isDepends(dependent);
    }

    public boolean isParentsValid() {
        return mirror.isValid();
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D offset) {
        return Vector2D.ZERO;
    }

    /**
     * There is no cast guard here, so a replacement that is not an ILineObject surfaces as a
     * ClassCastException from the cast.
     */
    public boolean substitute(ICanvasObject originalParent, ICanvasObject substType) {
        if (!replaceParent(originalParent, substType))
            return false;
        mirror = (ILineObject) getParentsInternal().get(0);
        getControlledObject().parentReplaced(originalParent, substType);
        return true;
    }

    public Vector2D move(Vector2D offset) {
        ((IComponentObject) getControlledObject()).shiftLocation(offset);
        return offset;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("mirror").put(mirror);
    }

    public ILineObject getMirror() {
        return mirror;
    }

    /**
     * Goes through substitute so the parent list and the controlled object are updated along with
     * the field.
     */
    public void setMirror(ILineObject mirror) {
        substitute(this.mirror, mirror);
    }
}
