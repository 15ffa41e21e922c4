/*
 * Holds the defaults for new decorative components: an alignment code, bold, italic and underline
 * flags, and a default rich text in TeX mode. setup applies only part of this: it forces the
 * component's style into TeX text mode and gives TextGlue objects the default text. The storage
 * constructor and save use the same child names (alignment, bold, italic, underline,
 * default-text), so a renamed key must change in both. The bold and italic setters rebuild the
 * style's font from both flags together.
 */
package sketchpad.elements;

import java.awt.Font;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.TextGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;
import richtext.RichText;

/**
 * Template for decorative components. Switches new components to TeX text mode and gives them a default text.
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/common/component-template.xml")
public class ComponentTemplate extends ConstructionDefaults.BaseTemplate
{
    public static final String TYPE_ID = "component-template";

    /**
     * Integer alignment codes are what is stored under "alignment"; paragraphAlignment turns them
     * into AlignmentFormat values.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;
    public static final int JUSTIFY = 3;
    protected int alignment;
    protected boolean underline = false, bold = false, italic = false;
    /**
     * The initial default text is an empty TeX document. Field initializers run after
     * super(readNode) and before the constructor body, so the storage constructor also sees this
     * value as its fallback.
     */
    protected RichText defaultText = RichText.create(TextMode.TEX, "\\begin{document}\\end{document}");

    public ComponentTemplate(ComponentStyle style, CanvasView canvasView)
    {
        super(style, canvasView);
    }

    public ComponentTemplate(StorageReadNode readNode) throws StorageException
    {
        super(readNode);
        // A missing alignment child falls back to LEFT (0).
        this.alignment = readNode.getChild("alignment").getInt(LEFT);

        this.underline = readNode.getChild("underline").getBooleanOrDefault(false);
        this.italic = readNode.getChild("italic").getBooleanOrDefault(false);
        this.bold = readNode.getChild("bold").getBooleanOrDefault(false);

        // The stored default text may be a RichText or a plain String. A String is wrapped as TeX
        // text, so a stored "x" becomes a TEX RichText holding "x".
        Object object = readNode.getChild("default-text").getObjectOrDefault(defaultText);
        if (object instanceof RichText)
            defaultText = (RichText) object;
        else
            defaultText = RichText.create(TextMode.TEX, (String) object);
    }

    public String getTypeID()
    {
        return TYPE_ID;
    }

    @Override
    public void setup(ICanvasObject canvasObject)
    {
        // The base setup runs first, and then the text mode is forced to TEX. The object's style
        // must be a ComponentStyle or the cast throws.
        super.setup(canvasObject);
        ((ComponentStyle) canvasObject.getStyle()).setTextMode(TextMode.TEX);
        // Only TextGlue objects receive the default text; other canvas objects keep their own
        // content.
        if (canvasObject instanceof TextGlue)
            ((TextGlue) canvasObject).setText(defaultText);
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public void setUnderline(boolean underline)
    {
        this.underline = underline;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
        // The font style is computed from both fields, so changing italic keeps the current bold
        // state. For example, with bold true, setItalic(true) gives BOLD|ITALIC. The inherited
        // style must be a ComponentStyle.
        Font f = ((ComponentStyle) style).getFont();
        ((ComponentStyle) style).setFont(f.deriveFont((isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0)));
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
        Font f = ((ComponentStyle) style).getFont();
        ((ComponentStyle) style).setFont(f.deriveFont((isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0)));
    }

    public RichText getDefaultText()
    {
        return defaultText;
    }

    public void setDefaultText(RichText defaultText)
    {
        this.defaultText = defaultText;
    }

    /**
     * JUSTIFY (3) and any unknown code fall through the switch and map to LEFT.
     */
    public static AlignmentFormat.Alignment paragraphAlignment(int mode)
    {
        switch (mode)
        {
            case LEFT:
                return AlignmentFormat.Alignment.LEFT;
            case RIGHT:
                return AlignmentFormat.Alignment.RIGHT;
            case CENTER:
                return AlignmentFormat.Alignment.CENTER;
        }
        return AlignmentFormat.Alignment.LEFT;
    }

    @Override
    public void save(StorageWriteNode writeNode) throws StorageException
    {
        super.save(writeNode);
        // Each child written here is read back by the storage constructor under the same name.
        writeNode.createChild("alignment").setInt(alignment);
        writeNode.createChild("bold").setBoolean(bold);
        writeNode.createChild("italic").setBoolean(italic);
        writeNode.createChild("underline").setBoolean(underline);
        writeNode.createChild("default-text").put(defaultText);
    }
}
