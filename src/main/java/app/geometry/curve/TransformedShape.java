/*
 * Holds a TransformationComponent together with an AffineTransform, both fixed at construction;
 * only the transform is readable through a getter.
 */
package app.geometry.curve;

import java.awt.geom.AffineTransform;

import app.transform3.TransformationComponent;

public class TransformedShape
{
    private final TransformationComponent source;
    private final AffineTransform transform;

    public TransformedShape(TransformationComponent source, AffineTransform transform)
    {
        this.source = source;
        this.transform = transform;
    }

    public AffineTransform getTransform()
    {
        return transform;
    }

}
