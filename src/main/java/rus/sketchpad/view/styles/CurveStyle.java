/*
 * Style of a curve: the BaseStyle color plus a LineType, saved under "line-type". The public
 * constructors fix the type id "curve-style". The protected ones let subclasses such as LocusStyle
 * and VectorStyle pass their own id while reusing the same field, loading and saving. When
 * loading, missing values fall back to blue and LineType.NORMAL.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.LineType;

public class CurveStyle extends BaseStyle
{
    private LineType lineType;

    public CurveStyle(Color color, LineType lineType)
    {
        super("curve-style", color);
        this.lineType = lineType;
    }

    protected CurveStyle(String type, Color color, LineType lineType)
    {
        super(type, color);
        this.lineType = lineType;
    }

    public CurveStyle(StorageReadNode node) throws StorageException
    {
        super(node, "curve-style", Color.BLUE);
        lineType = (LineType) node.getChild("line-type").getObjectOrDefault(LineType.NORMAL);
    }

    protected CurveStyle(StorageReadNode node, String type) throws StorageException
    {
        super(node, type, Color.BLUE);
        lineType = (LineType) node.getChild("line-type").getObjectOrDefault(LineType.NORMAL);
    }


    public LineType getLineType()
    {
        return lineType;
    }

    public void setLineType(LineType lineType)
    {
        this.lineType = lineType;
        fireChange("lineType");
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("line-type").put(lineType);
    }

    public String toString()
    {
        // Requires a non-null line type, since its name is read directly.
        return "{color:" + StorageValues.formatColor(color, true) + "; line-style:" + lineType.getName() + "}";
    }
}
