/*
 * Glue with no parent objects that leaves the owner's transform as it is. Its analytics report the
 * owner's current transform, and moving it shifts the owner's location by the offset.
 */
package app.transform3;

import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import app.canvas.factory.GlueBase;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

/**
 * Glue without parents: its analytics yield the owner's current transform.
 */
public class EmptyGlue extends GlueBase {
    public EmptyGlue() {
        super(TransformationFactory.EMPTY_GLUE_TYPE_ID);
    }

    public EmptyGlue(StorageReadNode node) throws StorageException {
        super(node, TransformationFactory.EMPTY_GLUE_TYPE_ID);
    }

    @Override
    public IAnalytics analytics() {
        // Zero arguments because there are no parents; compute reads the owner through
        // getTransform, which for TransformationObject validates first.
        return new FunctionCall(0) {
            @Override
            public TransformedShape compute() {
                TransformationComponent transformationObject = (TransformationComponent)EmptyGlue.this.getOwner();
                return new TransformedShape(transformationObject, transformationObject.getTransform());
            }
        };
    }

    /**
     * Shifts the owning transformation's location and returns the offset unchanged.
     */
    public Vector2D move(Vector2D offset) {
        TransformationComponent transformationObject = (TransformationComponent)getOwner();
        transformationObject.shiftLocation(offset);
        return offset;
    }
}
