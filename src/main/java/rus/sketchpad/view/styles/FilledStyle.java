/*
 * Style of a filled region: BaseStyle's color plus a pattern color and pattern type, a fill flag,
 * and an optional outline with its own color and line type. Each setter assigns a field and
 * notifies listeners through fireChange. save writes six children after the color. The storage
 * constructor reads those same keys, each with a fallback, so the two must be kept in step.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.FilledPatternType;
import rus.sketchpad.view.LineType;

public class FilledStyle extends BaseStyle
{
    public static final String TYPE_ID = "filled-style";

    /**
     * These initializers also act as load fallbacks. The value constructor does not set fill or
     * drawBorder, so a new style starts filled and without an outline.
     */
    private Color patternColor = Color.BLACK;
    private FilledPatternType patternType = FilledPatternType.SOLID;
    private boolean fill = true;
    private boolean drawBorder = false;
    private Color borderColor;
    private LineType borderType;

    public FilledStyle(Color color, Color patternColor, Color borderColor, LineType borderType, FilledPatternType patterType)
    {
        super(TYPE_ID, color);
        this.borderColor = borderColor;
        this.borderType = borderType;
        this.patternColor = patternColor;
        // The pattern color and type given here replace the initializer values.
        this.patternType = patterType;
    }

    public FilledStyle(StorageReadNode node) throws StorageException
    {
        // The base color is read without a fallback, unlike every key read below.
        super(node, TYPE_ID);
        // Field initializers have already run at this point, so the fallbacks here are black and
        // SOLID.
        patternColor = (Color) node.getChild("pattern-color").getObjectOrDefault(this.patternColor);
        patternType = (FilledPatternType) node.getChild("pattern-type").getObjectOrDefault(this.patternType);
        // Missing outline settings become a black NORMAL line. A missing draw-border flag means no
        // outline, and a missing fill flag means filled.
        borderColor = (Color) node.getChild("border-color").getObjectOrDefault(Color.BLACK);
        borderType = (LineType) node.getChild("border-type").getObjectOrDefault(LineType.NORMAL);
        drawBorder = node.getChild("draw-border").getBooleanOrDefault(false);
        fill = node.getChild("fill").getBooleanOrDefault(true);
    }

    public Color getPatternColor()
    {
        return patternColor;
    }

    public void setPatternColor(Color patternColor)
    {
        this.patternColor = patternColor;
        fireChange("patternColor");
    }

    public FilledPatternType getPatternType()
    {
        return patternType;
    }

    public void setPatternType(FilledPatternType patternType)
    {
        this.patternType = patternType;
        fireChange("patternType");
    }

    public boolean isDrawBorder()
    {
        return drawBorder;
    }

    public void setDrawBorder(boolean drawBorder)
    {
        this.drawBorder = drawBorder;
        fireChange("drawBorder");
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setBorderColor(Color borderColor)
    {
        this.borderColor = borderColor;
        fireChange("borderColor");
    }

    public LineType getBorderType()
    {
        return borderType;
    }

    public void setBorderType(LineType borderType)
    {
        this.borderType = borderType;
        fireChange("borderType");
    }

    public boolean isFill()
    {
        return fill;
    }

    public void setFill(boolean fill)
    {
        this.fill = fill;
        fireChange("fill");
    }

    /**
     * The boolean flags use setBoolean while the other values use put, matching the
     * getBooleanOrDefault and getObjectOrDefault reads in the storage constructor.
     */
    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("pattern-color").put(patternColor);
        node.createChild("pattern-type").put(patternType);
        node.createChild("border-color").put(borderColor);
        node.createChild("border-type").put(borderType);
        node.createChild("draw-border").setBoolean(drawBorder);
        node.createChild("fill").setBoolean(fill);
    }
}
