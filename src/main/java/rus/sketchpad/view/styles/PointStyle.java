/*
 * Style of a point marker: the outline color from BaseStyle, a shape type, a filling color, a
 * size, and flags for painting the outline and the interior. Palette edits are redirected to the
 * filling color. Picking a palette color therefore recolors the interior, while setColor still
 * sets the outline. save and the storage constructor use the same key names.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.PointType;

public class PointStyle extends BaseStyle
{
    private PointType pointType;
    private Color fillingColor;
    /**
     * The initial values (size 3, both paint flags true) are also the fallbacks used when loading.
     */
    private int size = 3;
    private boolean paintBorder = true;
    private boolean paintInterior = true;

    public PointStyle(Color color, PointType pointType, Color fillingColor)
    {
        super("point-style", color);
        this.pointType = pointType;
        this.fillingColor = fillingColor;
    }

    public PointStyle(StorageReadNode node) throws StorageException
    {
        // Missing values become a blue outline, a SQUARE shape and red filling. These differ from
        // the black, CIRCLE and cyan values that DefaultStyles uses.
        super(node, "point-style", Color.BLUE);
        pointType = (PointType) node.getChild("point-type").getObjectOrDefault(PointType.SQUARE);
        fillingColor = (Color) node.getChild("filling-color").getObjectOrDefault(Color.RED);
        paintBorder = node.getChild("paint-border").getBooleanOrDefault(paintBorder);
        paintInterior = node.getChild("paint-interior").getBooleanOrDefault(paintInterior);        
        // Passes the initializer value 3 to getInt, in the same way the boolean reads above pass
        // their defaults.
        size = node.getChild("size").getInt(size);
    }

    public PointType getPointType()
    {
        return this.pointType;
    }

    public void setPointType(PointType pointType)
    {
        this.pointType = pointType;
        fireChange("pointType");
    }

    public boolean isPaintBorder()
    {
        return paintBorder;
    }

    public void setPaintBorder(boolean paintBorder)
    {
        this.paintBorder = paintBorder;
        fireChange("paintBorder");
    }

    public boolean isPaintInterior()
    {
        return paintInterior;
    }

    public void setPaintInterior(boolean paintInterior)
    {
        this.paintInterior = paintInterior;
        fireChange("paintInterior");
    }

    public Color getFillingColor()
    {
        return fillingColor;
    }

    public void setFillingColor(Color fillingColor)
    {
        this.fillingColor = fillingColor;
        fireChange("fillingColor");
    }

    /**
     * Overrides BaseStyle so that palette edits change the filling color and fire "fillingColor"
     * rather than "color".
     */
    public void setPaletteColor(Color color)
    {
        setFillingColor(color);
    }

    public Color getPaletteColor()
    {
        // Mirrors setPaletteColor, so a palette color read back is the filling color.
        return fillingColor;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
        fireChange("size");
    }
   
    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("point-type").put(pointType);
        node.createChild("filling-color").put(fillingColor);
        node.createChild("paint-border").setBoolean(paintBorder);
        node.createChild("paint-interior").setBoolean(paintInterior);
        node.createChild("size").setInt(size);
    }

    public String toString()
    {
        // Requires a non-null pointType, since its name is read directly.
        return "{color:" + StorageValues.formatColor(color, true) + "; fillingColor: " + StorageValues.formatColor(fillingColor, true) +
                "; pointType:" + pointType.getName() + "}";
    }
}
