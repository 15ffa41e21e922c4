/*
 * Style of a text label: BaseStyle's color plus a Font, saved under "font", from which a CSS-like
 * declaration is built. One shared default instance, 12pt plain black Arial, is handed out both by
 * getDefaultInstance and by DefaultStyles.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;
import java.awt.Font;
import java.util.Formatter;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;

public class LabelStyle extends BaseStyle
{
    /**
     * Built during class initialization as a single mutable object. Calling setFont or setColor on
     * it changes the default that every later caller receives.
     */
    private static final LabelStyle DEFAULT_INSTANCE = new LabelStyle("Arial", 12, Font.PLAIN, Color.BLACK);

    public static LabelStyle getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    public static final String TYPE_ID = "label-style";
    private Font font;

    public LabelStyle(String fontName, int fontSize, int fontStyle, Color color)
    {
        super(TYPE_ID, color);
        // Font takes the style before the size, so the arguments are reordered. For example,
        // ("Arial", 12, Font.PLAIN) becomes new Font("Arial", Font.PLAIN, 12).
        font = new Font(fontName, fontStyle, fontSize);
    }

    public LabelStyle(StorageReadNode node) throws StorageException
    {
        super(node, TYPE_ID);
        // Neither the color nor the font has a fallback when loading.
        font = (Font) node.getChild("font").getObject();
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        this.font = font;
        fireChange("font");
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("font").put(font);
    }

    /**
     * Same output as ComponentStyle but without background; italic is written as font-style.
     */
    public String toStyleDeclaration()
    {
        StringBuilder style = new StringBuilder();
        Formatter formatter = new Formatter(style);

        // A 12pt plain font gives font-family, font-size:12pt and color declarations inside
        // "body{...};". A bold italic font also gets font-style:italic and font-weight:bold,
        // inserted before the size.
        style.append("body{");


        if (font != null)
        {
            formatter.format("font-family:%1$s; ", font.getFontName());
            if (font.isItalic())
                style.append("font-style:italic; ");
            if (font.isBold())
                style.append("font-weight:bold; ");
            formatter.format("font-size:%1$spt; ", font.getSize());
        }
        formatter.format("color:%1$s; ", StorageValues.formatColor(color, false));
        style.append("};");

        return style.toString();
    }
}
