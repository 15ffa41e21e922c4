/*
 * Drives a rotation transform from four points: the angle at a vertex point between rays to a
 * first and a second point, applied about a separate rotation center. validate writes that
 * rotation into the owning transformation. analytics computes the same rotation into a fresh
 * transform, and any point can be replaced by an argument. updateText keeps a TeX label naming the
 * four points. Parent indices 0 to 3 are first point, angle vertex, second point and rotation
 * center; the constructors, setParent, the setters and analytics all rely on that order.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import app.canvas.factory.AbstractGlue2;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;
import richtext.RichText;
import app.colors.TexText;

public class RotationFourPointsGlue extends AbstractGlue2 implements RotateGlue {
    private IPointObject angleCenterPoint;
    private IPointObject firstPoint;
    private IPointObject secondPoint;
    private IPointObject centerPoint;

    /**
     * The arguments arrive as first point, second point, angle vertex, rotation center. Parents
     * are added as first, vertex, second, center so that parent indices match the cases in
     * setParent.
     */
    public RotationFourPointsGlue(IPointObject i1, IPointObject i2, IPointObject i3, IPointObject i4) {
        super(TransformationFactory.ROTATION_4_POINTS_GLUE_TYPE_ID, false);
        this.firstPoint = i1;
        this.angleCenterPoint = i3;
        this.secondPoint = i2;
        this.centerPoint = i4;
        addParent(i1);
        addParent(i3);
        addParent(i2);
        addParent(i4);
    }

    /**
     * Storage key "center-point" holds the angle vertex and "rotation-center" holds the rotation
     * center; save writes the same keys.
     */
    public RotationFourPointsGlue(StorageReadNode node) throws StorageException {
        super(node, TransformationFactory.ROTATION_4_POINTS_GLUE_TYPE_ID, false);
        this.firstPoint = (IPointObject)node.getChild("first-point").getObject();
        this.angleCenterPoint = (IPointObject)node.getChild("center-point").getObject();
        this.secondPoint = (IPointObject)node.getChild("second-point").getObject();
        this.centerPoint = (IPointObject)node.getChild("rotation-center").getObject();
        addParent(firstPoint);
        addParent(angleCenterPoint);
        addParent(secondPoint);
        addParent(centerPoint);
    }

    /**
     * Every index below 4 returns IPointObject; any other index throws IllegalArgumentException.
     */
    public Class getParentType(int index) {
        if (index < 4) {
            return IPointObject.class;
        }
        throw new IllegalArgumentException("Index should be < 4 but got " + index);
    }

    /**
     * The label is written into the owner, so it can only be built once the glue is attached.
     */
    public void attach(TransformationComponent trans) {
        super.attach(trans);
        updateText();
    }

    /**
     * Recomputes only on MATH invalidation. The owner's transform object is changed in place and
     * then passed back through setTransform so that the owner records the change.
     */
    public void validate(InvalidationFlags invalidationFlags) {
        TransformationComponent transformationObject = (TransformationComponent)getOwner();

        if (invalidationFlags.intersects(InvalidationFlags.MATH)) {
            Vector2D p1 = firstPoint.getVector();
            Vector2D p2 = angleCenterPoint.getVector();
            Vector2D p3 = secondPoint.getVector();
            Vector2D center = centerPoint.getVector();

            // Both rays start at the angle vertex, so the angle is measured from the first ray to
            // the second.
            Vector2D ray1 = p1.diff(p2);
            Vector2D ray2 = p3.diff(p2);
            // Example: if ray1.phi() is 0 and ray2.phi() is π/2, then phi = π/2, a quarter turn
            // about the center; swapping the first and second points flips the sign.
            double phi = ray2.phi() - ray1.phi();
            AffineTransform transform = transformationObject.getTransform();
            transform.setToRotation(phi, center.x, center.y);
            transformationObject.setTransform(transform);
        }
    }

    @Override
    public void objectUidChanged(ICanvasObject original, String oldUid, String newUid) {
        super.objectUidChanged(original, oldUid, newUid);
        updateText();
    }

    private void updateText() {
        TransformationComponent transformationObject = (TransformationComponent)getOwner();
        // Nothing to label until all four points are set.
        if (firstPoint == null || angleCenterPoint == null || secondPoint == null || centerPoint == null) {
            return;
        }
        String id1 = TexText.escapeTex(firstPoint.getUid());
        String id2 = TexText.escapeTex(angleCenterPoint.getUid());
        String id3 = TexText.escapeTex(secondPoint.getUid());
        String center = TexText.escapeTex(centerPoint.getUid());
        // The rotation center goes in the subscript and first point, vertex, second point in the
        // superscript, each as a TeX reference to the escaped uid.
        String body =  String.format("$R_{\\ref{%s}}^{\\ref{%s}\\ref{%s}\\ref{%s}}$", center, id1, id2, id3);
        transformationObject.setText(RichText.create(TextMode.TEX, String.format("\\begin{document}%s\\end{document}", body)));
    }

    @Override
    public IAnalytics analytics() {
        // Four arguments in parent index order, and each unset argument falls back to the current
        // point position. The transform is a new instance, so the owner's stored transform is left
        // untouched.
        return new FunctionCall(4) {
            @Override
            public TransformedShape compute() {
                Vector2D p1;
                if (isArgumentSet(0)) {
                    p1 = (Vector2D)get(0);
                } else {
                    p1 = firstPoint.getVector();
                }
                Vector2D p2;
                if (isArgumentSet(1)) {
                    p2 = (Vector2D)get(1);
                } else {
                    p2 = angleCenterPoint.getVector();
                }
                Vector2D p3;
                if (isArgumentSet(2)) {
                    p3 = (Vector2D)get(2);
                } else {
                    p3 = secondPoint.getVector();
                }
                Vector2D p4;
                if (isArgumentSet(3)) {
                    p4 = (Vector2D)get(3);
                } else {
                    p4 = centerPoint.getVector();
                }

                // Same angle rule as validate, rotating about p4.
                Vector2D ray1 = p1.diff(p2);
                Vector2D ray2 = p3.diff(p2);
                double phi = ray2.phi() - ray1.phi();
                AffineTransform transform = new AffineTransform();
                transform.setToRotation(phi, p4.x, p4.y);
                return new TransformedShape((TransformationComponent)RotationFourPointsGlue.this.getOwner(), transform);
            }
        };
    }

    /**
     * True when the candidate is one of the four points or any of them strictly depends on it;
     * null points are skipped.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject parent) {
        return angleCenterPoint == parent || angleCenterPoint != null && angleCenterPoint.doesStrictlyDependOn(parent) ||
               firstPoint == parent || firstPoint != null && firstPoint.doesStrictlyDependOn(parent) ||
               secondPoint == parent || secondPoint != null && secondPoint.doesStrictlyDependOn(parent) ||
               centerPoint == parent || centerPoint != null && centerPoint.doesStrictlyDependOn(parent);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(angleCenterPoint);
        visitor.visit(firstPoint);
        visitor.visit(secondPoint);
        visitor.visit(centerPoint);
    }

    public boolean isParentsValid() {
        return angleCenterPoint != null && firstPoint != null &&
               secondPoint != null && centerPoint != null &&
               angleCenterPoint.isValid() && firstPoint.isValid() &&
               secondPoint.isValid() && centerPoint.isValid();
    }

    /**
     * No movement is passed on to any parent point, whatever the index.
     */
    public Vector2D transferMovement(int index, Vector2D direction) {
        return Vector2D.ZERO;
    }

    @Override
    public void setParent(int index, ICanvasObject parent) throws SubstituteException {
        ICanvasObject oldParent = super.replaceParent(index, parent);
        switch (index) {
            case 0: firstPoint = (IPointObject)parent; break;
            case 1: angleCenterPoint = (IPointObject)parent; break;
            case 2: secondPoint = (IPointObject)parent; break;
            case 3: centerPoint = (IPointObject)parent; break;
            default: throw new IllegalArgumentException("Illegal index:" + index);
        }
        updateText();
        ((TransformationComponent)getOwner()).parentReplaced(oldParent, parent);
    }

    /**
     * Moving shifts the owner's location and returns the offset unchanged; the four points do not
     * move.
     */
    public Vector2D move(Vector2D offset) {
        TransformationComponent transformationObject = (TransformationComponent)getOwner();
        transformationObject.shiftLocation(offset);
        return offset;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("first-point").put(firstPoint);
        node.createChild("center-point").put(angleCenterPoint);
        node.createChild("second-point").put(secondPoint);
        node.createChild("rotation-center").put(centerPoint);
    }

    public IPointObject getAngleCenterPoint() {
        return angleCenterPoint;
    }

    /**
     * The setters go through setParent so that the parent list, the label and the owner stay in
     * step with the field.
     */
    public void setAngleCenterPoint(IPointObject angleCenterPoint) {
        setParent(1, angleCenterPoint);
    }

    public IPointObject getFirstPoint() {
        return firstPoint;
    }

    public void setFirstPoint(IPointObject firstPoint) {
        setParent(0, firstPoint);
    }

    public IPointObject getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(IPointObject secondPoint) {
        setParent(2, secondPoint);
    }

    public IPointObject getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(IPointObject centerPoint) {
        setParent(3, centerPoint);
    }

    @Override
    public void attach(ICanvasObject canvasObject) {
        attach((TransformationComponent)canvasObject);
    }

    @Override
    public void setParent(int index, Object parent) throws SubstituteException {
        setParent(index, (ICanvasObject)parent);
    }

    @Override
    public void attach(Object o) {
        attach((TransformationComponent)o);
    }
}
