/*
 * Canvas text component that stores an affine transform, the rich text shown as its label, and a
 * paragraph alignment. Glues write the transform through setTransform, which invalidates the math,
 * while getTransform and getAlignment validate before answering. Text and alignment changes
 * trigger a reparse, and recalculate pushes the alignment into the first paragraph of TeX text.
 * The six matrix entries and the alignment are saved and loaded under matching keys.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.IComponentObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import richtext.RichText;
import sketchpad.elements.ComponentTemplate;
import app.colors.RawTextView;
import app.colors.TexText;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/AffineTransformationObject.xml")
public class TransformationObject extends TextComponent implements TransformationComponent, IComponentObject {
    private AffineTransform transform;
    private RichText text;
    private int alignment = 0;

    /**
     * A new object starts with the identity transform and the placeholder text " transform ".
     */
    public TransformationObject(TransformationFactory factory, String uid, Vector2D location, ComponentStyle style, CanvasView view) {
        super(factory, TransformationFactory.TRANSFORM_TYPE_ID, TransformationFactory.TRANSFORM_NAME, uid, location, style, view, new RawTextView());
        this.transform = new AffineTransform();
        this.text = RichText.create(TextMode.SIMPLE, " transform ");
        setObjectFormatter(ObjectFormatters.TEXT_COMPONENT);
        this.transform.setToIdentity();
    }

    public TransformationObject(TransformationFactory factory, StorageReadNode node) throws StorageException {
        super(factory, TransformationFactory.TRANSFORM_TYPE_ID, TransformationFactory.TRANSFORM_NAME, node, new RawTextView());
        this.transform = new AffineTransform();
        this.text = RichText.create(TextMode.SIMPLE, " transform ");
        setObjectFormatter(ObjectFormatters.TEXT_COMPONENT);
        // AffineTransform.setTransform takes (m00, m10, m01, m11, m02, m12), hence the interleaved
        // argument order below.
        double m00 = node.getChild("m00").getDouble();
        double m01 = node.getChild("m01").getDouble();
        double m02 = node.getChild("m02").getDouble();
        double m10 = node.getChild("m10").getDouble();
        double m11 = node.getChild("m11").getDouble();
        double m12 = node.getChild("m12").getDouble();
        transform.setTransform(m00, m10, m01, m11, m02, m12);
        // A missing alignment keeps the initial 0.
        alignment = node.getChild("style").getChild("alignment").getInt(alignment);
    }

    @Override
    protected RichText buildText() {
        return text;
    }

    /**
     * Null throws, and a text equal to the current one is ignored so that no reparse is triggered.
     * A new text also switches the style's text mode to the text's own mode, for example TEX for
     * the rotation glue's label.
     */
    public void setText(RichText text) {
        if (text == null) {
            throw new NullPointerException("Text can't be null!");
        }
        if (!text.equals(this.text)) {
            this.text = text;
            ((ComponentStyle)getStyle()).setTextMode(text.getMode());
            invalidate(UpdateType.REPARSE);
        }
    }

    @Override
    protected void onObjectUidChanged(String oldUid, String newUid) {
        // Updates the label for a uid rename by replacing the text with
        // getText().withStyle(oldUid, newUid).
        setText(getText().withStyle(oldUid, newUid));
    }

    /**
     * Validates first, then returns the stored instance itself, so callers that change it change
     * this object's transform. RotationFourPointsGlue.validate changes it in place and then passes
     * it to setTransform.
     */
    public AffineTransform getTransform() {
        validate();
        return transform;
    }

    /**
     * Returns the field without validating.
     */
    public AffineTransform getTransformImpl() {
        return transform;
    }

    /**
     * Stores the reference as given and marks the math invalid.
     */
    public void setTransform(AffineTransform transform) {
        this.transform = transform;
        invalidate(InvalidationFlags.MATH);
    }

    public int getAlignment() {
        validate();
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        invalidate(UpdateType.REPARSE);
    }

    @Override
    public void recalculate(InvalidationFlags invalidationFlags) {
        super.recalculate(invalidationFlags);
        // Alignment applies only to TeX text, where it is set on the document's first paragraph
        // after the base recalculation.
        if (text instanceof TexText) {
            TexText latex = ((TexText)text);
            Paragraph paragraph = (Paragraph)latex.getDocument().getRoot().getParagraphs().get(0);
            paragraph.getFormat().setAlignment(ComponentTemplate.paragraphAlignment(alignment));
        }
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        double[] matrix = new double[6];
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, so the even indices form the first row
        // and the odd ones the second. Example: a translation by (5, 5) saves m02 = 5 and m12 = 5.
        transform.getMatrix(matrix);
        node.createChild("m00").setDouble(matrix[0]);
        node.createChild("m01").setDouble(matrix[2]);
        node.createChild("m02").setDouble(matrix[4]);
        node.createChild("m10").setDouble(matrix[1]);
        node.createChild("m11").setDouble(matrix[3]);
        node.createChild("m12").setDouble(matrix[5]);
        StorageWriteNode styleNode = node.createChild("style");
        styleNode.createChild("alignment").setInt(alignment);
    }

    @Override
    public RichText toString(FormatType format) {
        // Strict plain format uses the base formatting; every other format returns the stored rich
        // text.
        if (format == FormatType.STRICT_PLAIN) {
            return super.toString(format);
        } else {
            return text;
        }
    }
}
