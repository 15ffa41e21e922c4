/*
 * Places the owning point on a regular polygon whose side runs between the two parent points. The
 * polygon centre is derived from that side, and the first parent is rotated about it by edgeIndex
 * steps of 2π/sides. validate and the analytics function both go through rotatedVertex, and the
 * function lets an argument replace either parent position. rotatedVertex reuses one
 * AffineTransform field, so each call overwrites the rotation set by the previous one. The
 * integers m and N are saved and read alongside the two vertex keys.
 */
package app.glue;

import glue.PointObject;

import java.awt.geom.AffineTransform;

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
 * Хранит вершину правильного N-угольника, заданного одной из его сторон. 0 &le; m &le; N-1,
 * где m номер вершины (число поворотов первой вершины вокруг центра), а N общее число сторон.
 */
public class RegularPolygonGlue extends MovableCanvasObject {
    public static final String TYPE_ID = "regular-polygon-vertices-glue";

    private IPointObject firstVertex;
    private IPointObject secondVertex;
    /**
     * Номер вычисляемой вершины: на сколько шагов 2&pi;/N поворачивается первая вершина
     */
    private int edgeIndex;
    /**
     * Определяет количество сторон в многоугольнике
     */
    private int sides;

    /**
     * Scratch transform shared by every rotatedVertex call. setToRotation replaces its whole state
     * each time, so no earlier rotation carries over. transient keeps it out of Java
     * serialization.
     */
    private final transient AffineTransform transform = new AffineTransform();


    public RegularPolygonGlue(IPointObject firstVertex, IPointObject secondVertex, int edgeIndex, int sides) {
        super(TYPE_ID);
        this.firstVertex = firstVertex;
        this.secondVertex = secondVertex;
        this.edgeIndex = edgeIndex;
        this.sides = sides;
        // Accepts 0 ≤ edgeIndex ≤ sides − 1. The check runs before addParent, so a rejected glue
        // never registers parents.
        if (edgeIndex + 1 > sides || edgeIndex < 0)
            throw new IllegalArgumentException("m shold be between 0 and N-1 in Regular Polygon");
        addParent(this.firstVertex);
        addParent(this.secondVertex);
    }

    public RegularPolygonGlue(StorageReadNode in) throws StorageException {
        super(in, TYPE_ID);
        firstVertex = (IPointObject) in.getChild("vertex0").getObject();
        secondVertex = (IPointObject) in.getChild("vertex1").getObject();
        // m is the vertex number and N the side count, under the keys that save writes.
        edgeIndex = in.getChild("m").getInt();
        sides = in.getChild("N").getInt();
        addParent(firstVertex);
        addParent(secondVertex);
    }

    public Class getParentType(int index) {
        if (index == 0 || index == 1) return IPointObject.class;
        throw new IllegalArgumentException("index can be 0 or 1, but got " + index);
    }

    public void validate(InvalidationFlags invalidationFlags) {
        PointObject point = (PointObject) getOwner();
        Vector2D vertex = firstVertex.getVector();
        Vector2D prevApex = secondVertex.getVector();
        point.setVector(rotatedVertex(edgeIndex, vertex, prevApex));
    }

    @Override
    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public Vector2D compute() {
                Vector2D vertex;
                if (isArgumentSet(0)) {
                    vertex = (Vector2D) get(0);
                } else {
                    vertex = firstVertex.getVector();
                }
                Vector2D prevApex;
                if (isArgumentSet(1)) {
                    prevApex = (Vector2D) get(1);
                } else {
                    prevApex = secondVertex.getVector();
                }
                // edgeIndex is read when compute runs, not when the function is built.
                return rotatedVertex(edgeIndex, vertex, prevApex);
            }
        };
    }

    /**
     * Центр правильного n-угольника по двум соседним вершинам.
     */
    private static Vector2D edgeApex(Vector2D vertex, Vector2D prevVertex, int n) {
        // Midpoint of the side; the centre lies on the perpendicular through it.
        Vector2D center = vertex.add(prevVertex).mul(0.5);
        Vector2D diff = prevVertex.diff(vertex);
        // diff turned by 90 degrees gives the direction from the side toward the centre for this
        // vertex order. Swapping the parents puts the centre on the other side.
        Vector2D norm = new Vector2D(-diff.y, diff.x);
        // Apothem: half the side divided by tan(π/n). Example: n = 4, vertex (0,0), prevVertex
        // (2,0) give midpoint (1,0), norm (0,2), mod = 1 / tan(π/4) = 1 and centre (1,1).
        double mod = (diff.abs() / 2) / Math.tan(2 * Math.PI / n / 2);
        Vector2D normalsWithMod = norm.norm().mul(mod);
        return center.add(normalsWithMod);
    }

    private Vector2D rotatedVertex(int m, Vector2D vertex, Vector2D prevVertex) {
        // Angle in radians for m steps; m = 0 returns the first parent's own position.
        double angle = 2 * Math.PI * m / this.sides;
        Vector2D edgeApex = edgeApex(vertex, prevVertex, this.sides);
        // Rotates about the centre. Continuing the square example, m = 1 turns (0,0) by π/2 about
        // (1,1) to (2,0), which is the second parent, and m = 2 gives (2,2).
        transform.setToRotation(angle, edgeApex.x, edgeApex.y);
        Vector2D apex2 = vertex.transform(transform);
        return apex2;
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
        // Returns the delta unchanged for both parents. Shifting both by d shifts the centre and
        // the rotated vertex by d.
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
        // Stored under the keys m and N, which the reading constructor expects.
        out.createChild("m").setInt(edgeIndex);
        out.createChild("N").setInt(sides);
    }


    @Override
    public void setParent(int index, Object newParent) throws SubstituteException {
        // Bridges the untyped overload; a value that is not a canvas object throws
        // ClassCastException.
        setParent(index, (ICanvasObject) newParent);
    }
}
