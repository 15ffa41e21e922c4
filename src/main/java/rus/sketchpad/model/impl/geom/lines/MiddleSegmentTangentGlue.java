/*
 * Glue that makes its owning LineObject perpendicular to another line object at that line's
 * parameter 0.5. validate reads the point and tangent of the parent at 0.5 and gives the owner the
 * perpendicular of that tangent. If the tangent has near-zero length, the owner is marked invalid
 * instead. analytics builds the same line as a LineCurve, either from the parent or from a
 * substitute curve passed as argument 0.
 */
package rus.sketchpad.model.impl.geom.lines;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class MiddleSegmentTangentGlue extends MovableCanvasObject {
    /**
     * The single parent at index 0; setParent keeps it in sync with the parent list.
     */
    private ILineObject line;

    public MiddleSegmentTangentGlue(ILineObject line) {
        super(LineType2.MIDDLE_SEGMENT_PERPENDICULAR_GLUE_TYPE_ID);
        this.line = line;
        addParent(line);
    }

    public MiddleSegmentTangentGlue(StorageReadNode node) throws StorageException {
        super(node, LineType2.MIDDLE_SEGMENT_PERPENDICULAR_GLUE_TYPE_ID);
        line = (ILineObject) node.getChild("line").getObject();
        addParent(line);
    }

    public Class getParentType(int index) {
        if (index == 0) {
            return ILineObject.class;
        } else {
            throw new IllegalArgumentException("Index may be 0 but got " + index);
        }
    }

    public void validate(InvalidationFlags flags) {
        LineObject owner = (LineObject) getOwner();
        // Origin and direction are sampled at parameter 0.5 of the parent line.
        final Vector2D origin = line.toCoordinate(0.5);
        final Vector2D tangent = line.tangent(0.5);
        // A near-zero tangent has no usable perpendicular, so the owner is marked invalid.
        if (GeometryHelper.isNearZero(tangent.abs2())) {
            owner.markInvalid();
        } else {
            owner.setOrigin(origin);
            owner.setTangent(tangent.perpend());
        }
    }

    /**
     * True for the parent line itself or for anything it depends on.
     */
    public boolean doesStrictlyDependsOn(ICanvasObject object) {
        return object == line || line.doesStrictlyDependOn(object);
    }

    public void visitParents(IHierarchyVisitor v) {
        v.visit(line);
    }

    public boolean isParentsValid() {
        return line.isValid();
    }

    /**
     * Parent movement is never passed through; the parent line is not moved through this glue.
     */
    public Vector2D transferMovement(int parentIndex, Vector2D movement) {
        return Vector2D.ZERO;
    }

    public void setParent(int index, ICanvasObject object) throws SubstituteException {
        // The old parent is captured before replacement so parentReplaced can report it to the
        // owner.
        final ICanvasObject old = getParents().get(index);
        super.replaceParent(index, object);
        line = (ILineObject) getParents().get(0);
        ((LineObject) getOwner()).parentReplaced(old, object);
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("line").put(line);
    }

    public IAnalytics analytics() {
        return new FunctionCall(2) {
            @Override
            public TangentCurve compute() {
                final Vector2D origin;
                final Vector2D tangent;
                // With a substitute curve, the direction comes from the difference between its
                // points at 0.5 and 0.0, turned by perpend. The origin is the point at 0.5.
                if (isArgumentSet(0)) {
                    TangentCurve c = (TangentCurve) get(0);
                    origin = c.vector(0.5);
                    tangent = origin.diff(c.vector(0.0)).perpend();
                } else {
                    // Without a substitute, the origin comes from the parent line at 0.5, and its
                    // tangent is called without a parameter.
                    origin = line.toCoordinate(0.5);
                    tangent = line.tangent().perpend();
                }
                return new LineCurve((ILineObject) MiddleSegmentTangentGlue.this.getOwner(), origin, tangent);
            }
        };
    }

}
