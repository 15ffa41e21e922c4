/*
 * Computes the point that completes a parallelogram from three parent points and writes it into
 * the owning point object. The three fields mirror the parent list that each constructor builds,
 * and setParent re-reads them from that list after a substitution so the two stay in step.
 * validate computes the position at once from the current parent positions. analytics returns a
 * deferred function whose arguments, when set, replace single parent positions. save and the
 * reading constructor both use the keys vertex0 to vertex2, so those names must stay matched.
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
 * Хранит точку - четвертую вершину параллелограмма, заданного тремя вершинами:
 * apex = v0 + (v2 - v1).
 */
public class ParallelogramGlue extends MovableCanvasObject {
    public static final String TYPE_ID = "parallelogram-vertices-glue";

    private IPointObject firstVertex;
    private IPointObject secondVertex;
    private IPointObject thirdVertex;

    public ParallelogramGlue(IPointObject firstVertex, IPointObject secondVertex, IPointObject thirdVertex) {
        super(TYPE_ID);
        this.firstVertex = firstVertex;
        this.secondVertex = secondVertex;
        this.thirdVertex = thirdVertex;
        // Parent order fixes the indices used by getParentType, setParent and the analytics
        // arguments: 0 is the base vertex, and 1 and 2 give the edge vector that is added to it.
        addParent(this.firstVertex);
        addParent(this.secondVertex);
        addParent(this.thirdVertex);
    }

    public ParallelogramGlue(StorageReadNode in) throws StorageException {
        super(in, TYPE_ID);
        // Reads the keys that save writes; the cast throws ClassCastException if a stored child is
        // not a point.
        firstVertex = (IPointObject) in.getChild("vertex0").getObject();
        secondVertex = (IPointObject) in.getChild("vertex1").getObject();
        thirdVertex = (IPointObject) in.getChild("vertex2").getObject();
        addParent(firstVertex);
        addParent(secondVertex);
        addParent(thirdVertex);
    }

    public Class getParentType(int index) {
        if (index >= 0 && index < 3) return IPointObject.class;
        throw new IllegalArgumentException("Index can be 0,1,2, but got " + index);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        PointObject point = (PointObject) getOwner();
        Vector2D apex1 = firstVertex.getVector();
        Vector2D vertex2 = secondVertex.getVector();
        Vector2D vertex3 = thirdVertex.getVector();
        // Example: vertices (0,0), (2,0) and (3,1) give (0,0) + ((3,1) - (2,0)) = (1,1), the
        // corner opposite the middle vertex.
        Vector2D apex = apex1.add(vertex3.diff(vertex2));

        point.setVector(apex);
    }

    @Override
    public IAnalytics analytics() {
        // Argument indices match the parents. An unset argument falls back to that parent's
        // position at the moment compute runs, so a caller can vary one vertex and keep the others
        // live.
        return new FunctionCall(3) {
            @Override
            public Vector2D compute() {
                Vector2D apex1;
                if (isArgumentSet(0)) {
                    apex1 = (Vector2D) get(0);
                } else {
                    apex1 = firstVertex.getVector();
                }
                Vector2D vertex2;
                if (isArgumentSet(1)) {
                    vertex2 = (Vector2D) get(1);
                } else {
                    vertex2 = secondVertex.getVector();
                }
                Vector2D vertex3;
                if (isArgumentSet(2)) {
                    vertex3 = (Vector2D) get(2);
                } else {
                    vertex3 = thirdVertex.getVector();
                }

                return apex1.add(vertex3.diff(vertex2));
            }
        };
    }

    public boolean doesStrictlyDependsOn(ICanvasObject obj) {
        // True for a direct parent by identity, or for anything a parent strictly depends on, so
        // the check walks the whole ancestor chain.
        return obj == firstVertex || obj == secondVertex || obj == thirdVertex ||
                firstVertex.doesStrictlyDependOn(obj) || secondVertex.doesStrictlyDependOn(obj) ||
                thirdVertex.doesStrictlyDependOn(obj);
    }

    public void visitParents(IHierarchyVisitor visitor) {
        visitor.visit(firstVertex);
        visitor.visit(secondVertex);
        visitor.visit(thirdVertex);
    }

    public boolean isParentsValid() {
        return firstVertex.isValid() && secondVertex.isValid() && thirdVertex.isValid();
    }

    /**
     * Passes the delta through for every parent. Moving all three parents by d moves the result by
     * d, since v0 + d + ((v2 + d) - (v1 + d)) = apex + d.
     */
    public Vector2D transferMovement(int index, Vector2D subDelta) {
        return subDelta;
    }

    @Override
    public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
        // Read before the substitution, because afterwards this slot already holds the new parent
        // and the owner could no longer be told what was replaced.
        ICanvasObject oldParent = getParents().get(index);
        super.substituteParent(index, newParent);
        // All three are re-read, not just the changed index, so the fields cannot drift from the
        // parent list.
        firstVertex = (IPointObject) getParents().get(0);
        secondVertex = (IPointObject) getParents().get(1);
        thirdVertex = (IPointObject) getParents().get(2);
        ((PointObject) getOwner()).parentReplaced(oldParent, newParent);
    }

    @Override
    public void save(StorageWriteNode out) throws StorageException {
        super.save(out);
        out.createChild("vertex0").put(firstVertex);
        out.createChild("vertex1").put(secondVertex);
        out.createChild("vertex2").put(thirdVertex);
    }


    @Override
    public void setParent(int index, Object newParent) throws SubstituteException {
        // Bridges the untyped overload; a value that is not a canvas object throws
        // ClassCastException.
        setParent(index, (ICanvasObject) newParent);
    }
}
