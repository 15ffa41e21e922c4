/*
 * Places the owning point at the corner formed by the x coordinate of the first parent point and
 * the y coordinate of the second. The value is recomputed on validate and is also offered as a
 * deferred function through analytics. The two fields mirror the parent list: the constructors add
 * them in order, and setParent refreshes them from it. save and the reading constructor must use
 * the same keys, vertex0 and vertex1.
 */
package app.glue;

import glue.PointObject;

import app.canvas.factory.MovableCanvasObject;

import app.geometry.curve.FunctionCall;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Хранит вершину прямоугольника с абсциссой первой точки и ординатой второй.
 */
public class RectangleGlue extends MovableCanvasObject {
    public static final String TYPE_ID = "rectangle-2-vertices-glue";

    private IPointObject firstVertex;
    private IPointObject secondVertex;

    public RectangleGlue(IPointObject firstVertex, IPointObject secondVertex) {
        super(TYPE_ID);
        this.firstVertex = firstVertex;
        this.secondVertex = secondVertex;
        // Index 0 supplies the x coordinate and index 1 the y coordinate, so swapping the parents
        // gives the other corner.
        addParent(this.firstVertex);
        addParent(this.secondVertex);
    }

    public RectangleGlue(StorageReadNode in) throws StorageException {
        super(in, TYPE_ID);
        firstVertex = (IPointObject) in.getChild("vertex0").getObject();
        secondVertex = (IPointObject) in.getChild("vertex1").getObject();
        addParent(firstVertex);
        addParent(secondVertex);
    }

    public Class getParentType(int index) {
        if (index == 0 || index == 1) return IPointObject.class;
        throw new IllegalArgumentException("Index can be only 0,1, but got " + index);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        PointObject point = (PointObject) getOwner();
        Vector2D apex1 = firstVertex.getVector();
        Vector2D apex2 = secondVertex.getVector();
        // Example: parents (1,5) and (4,2) give (1,2). Parents (1,5) and (4,5) give (1,5), which
        // coincides with the first parent.
        Vector2D apex = new Vector2D(apex1.x, apex2.y);

        point.setVector(apex);
    }

    @Override
    public IAnalytics analytics() {
        // Unset arguments fall back to the live parent positions. Only the x of argument 0 and the
        // y of argument 1 affect the result.
        return new FunctionCall(2) {
            @Override
            public Vector2D compute() {
                Vector2D apex1;
                if (isArgumentSet(0)) {
                    apex1 = (Vector2D) get(0);
                } else {
                    apex1 = firstVertex.getVector();
                }
                Vector2D apex2;
                if (isArgumentSet(1)) {
                    apex2 = (Vector2D) get(1);
                } else {
                    apex2 = secondVertex.getVector();
                }
                return new Vector2D(apex1.x, apex2.y);
            }
        };
    }

    public boolean doesStrictlyDependsOn(ICanvasObject obj) {
        // Identity test on the direct parents, then recursion into each parent's own dependencies.
        return obj == firstVertex || obj == secondVertex ||
                firstVertex.doesStrictlyDependOn(obj) || secondVertex.doesStrictlyDependOn(obj);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(firstVertex);
        visitor.visit(secondVertex);
    }

    public boolean isParentsValid() {
        return firstVertex.isValid() && secondVertex.isValid();
    }

    /**
     * Returns the delta unchanged for both parents. Shifting both by d shifts the corner by d,
     * because its x comes from one parent and its y from the other.
     */
    public Vector2D transferMovement(int index, Vector2D subDelta) {
        return subDelta;
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        // Captured before substituteParent overwrites the slot, because the owner is told both the
        // old and the new parent.
        ICanvasObject oldParent = getParents().get(index);
        super.substituteParent(index, newParent);
        firstVertex = (IPointObject) getParents().get(0);
        secondVertex = (IPointObject) getParents().get(1);
        ((PointObject) getOwner()).parentReplaced(oldParent, newParent);
    }

    @Override
    public void save(StorageWriteNode out) throws StorageException {
        super.save(out);
        out.createChild("vertex0").put(firstVertex);
        out.createChild("vertex1").put(secondVertex);
    }


    @Override
    public void setParent(int index, Object newParent) throws SubstituteException {
        // Bridges the untyped overload; a value that is not a canvas object throws
        // ClassCastException.
        setParent(index, (ICanvasObject) newParent);
    }
}
