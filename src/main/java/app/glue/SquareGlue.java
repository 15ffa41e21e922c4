/*
 * Computes one of the two remaining corners of a square whose diagonal runs between the two parent
 * points, with atSide choosing which side of the diagonal, and writes it into the owning point.
 * validate and analytics share squareApex for this forward direction. transferMovement runs it the
 * other way. Given a drag of the owning corner, it rebuilds the diagonal from the moved corner and
 * the fixed opposite corner, then returns the shift each parent needs. atSide is saved with the
 * vertex keys.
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
 * Хранит вершину квадрата, заданного диагональю из двух точек; atSide выбирает сторону от диагонали.
 */
public class SquareGlue extends MovableCanvasObject {
    public static final String TYPE_ID = "square-vertices-glue";

    private IPointObject firstVertex;
    private IPointObject secondVertex;
    /**
     * Meant to be 0 or 1; squareApex and transferMovement treat any nonzero value as 1.
     */
    private int atSide;

    public SquareGlue(IPointObject firstVertex, IPointObject secondVertex) {
        this(firstVertex, secondVertex, 0);
    }

    public SquareGlue(IPointObject firstVertex, IPointObject secondVertex, int atSide) {
        super(TYPE_ID);
        // Checked only when assertions are enabled.
        assert atSide == 0 || atSide == 1;
        this.firstVertex = firstVertex;
        this.secondVertex = secondVertex;
        this.atSide = atSide;
        addParent(firstVertex);
        addParent(secondVertex);
    }

    public SquareGlue(StorageReadNode in) throws StorageException {
        super(in, TYPE_ID);
        firstVertex = (PointObject) in.getChild("vertex0").getObject();
        secondVertex = (PointObject) in.getChild("vertex1").getObject();
        atSide = in.getChild("atSide").getInt();
        addParent(firstVertex);
        addParent(secondVertex);
    }

    public Class getParentType(int index) {
        if (index == 0 || index == 1) return IPointObject.class;
        throw new IllegalArgumentException("Index can be 0,1 but got " + index);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        PointObject point = (PointObject) getOwner();
        Vector2D apex1 = firstVertex.getVector();
        Vector2D apex2 = secondVertex.getVector();
        Vector2D apex = squareApex(apex1, apex2, atSide);

        point.setVector(apex);
    }

    @Override
    public IAnalytics analytics() {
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
                return squareApex(apex1, apex2, atSide);
            }
        };
    }

    private Vector2D squareApex(Vector2D vertex0, Vector2D vertex, int side) {
        // Vector from vertex0 to vertex. It is turned by +90 degrees for side 0 or by −90 degrees
        // for side 1, halved and added to the midpoint. Example: (0,0) and (2,0) give midpoint
        // (1,0) and p = (0,2) for side 0, so (1,1); side 1 gives (1,-1).
        Vector2D diff = vertex.diff(vertex0);
        Vector2D m = new Vector2D((vertex0.x() + vertex.x()) / 2,
                (vertex0.y() + vertex.y()) / 2);
        Vector2D p;
        if (0 == side) {
            p = new Vector2D(-diff.y, diff.x);
        } else {
            p = new Vector2D(diff.y, -diff.x);
        }
        return m.add(p.mul(0.5));
    }

    public boolean doesStrictlyDependsOn(ICanvasObject obj) {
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

    public Vector2D transferMovement(int index, Vector2D subDelta) {
        PointObject excursionTarget = (PointObject) getOwner();
        Vector2D squareApex1;
        Vector2D squareApex2;
        // The dragged corner moves by subDelta. The opposite corner, computed from the current
        // parents with the other side value, stays put. The two become the ends of the new
        // diagonal, in the order side 0 then side 1.
        if (0 == atSide) {
            squareApex1 = excursionTarget.getVector().add(subDelta);
            squareApex2 = squareApex(firstVertex.getVector(), secondVertex.getVector(), 1);
        } else {
            squareApex1 = squareApex(firstVertex.getVector(), secondVertex.getVector(), 0);
            squareApex2 = excursionTarget.getVector().add(subDelta);
        }

        Vector2D vertex;
        Vector2D apex;
        // squareApex on that pair returns the first parent with side 1 and the second with side 0.
        // With corners (1,1) and (1,-1) the results are (0,0) and (2,0), so a zero drag yields a
        // zero delta. Any index other than 0 is treated as the second parent.
        if (index == 0) {
            apex = squareApex(squareApex1, squareApex2, 1);
            vertex = firstVertex.getVector();
        } else {
            apex = squareApex(squareApex1, squareApex2, 0);
            vertex = secondVertex.getVector();
        }
        // Example: dragging (1,1) by (0,1) gives corners (1,2) and (1,-1) and new parents
        // (-0.5,0.5) and (2.5,0.5). The deltas are (-0.5,0.5) for index 0 and (0.5,0.5) for index
        // 1.
        Vector2D childDelta = apex.diff(vertex);
        return childDelta;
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
        // Saved under the key that the reading constructor reads back into atSide.
        out.createChild("atSide").setInt(atSide);
    }


    @Override
    public void setParent(int index, Object newParent) throws SubstituteException {
        // Bridges the untyped overload; a value that is not a canvas object throws
        // ClassCastException.
        setParent(index, (ICanvasObject) newParent);
    }
}
