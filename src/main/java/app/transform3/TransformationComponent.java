package app.transform3;

import java.awt.geom.AffineTransform;

import app.colors.SimpleText;
import richtext.RichText;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ISimpleComponentObject;

/**
 * A canvas component carrying an affine transform and the formula text that describes it.
 */
public interface TransformationComponent extends ICanvasObject, ISimpleComponentObject {
    AffineTransform getTransform();

    void setTransform(AffineTransform transform);

    /**
     * The transform without validating, for use while the object validates.
     */
    AffineTransform getTransformImpl();

    int getAlignment();

    void setAlignment(int alignment);

    void setText(RichText richText);

    /** the formula text given as plain text, as the older version's glues set it */
    default void setText(String plainText) {
        setText(new SimpleText(plainText));
    }
}
