/*
 * Curve style for a vector, under the type id "vector-style", adding arrowhead length, width and
 * type. These start at 5, 5 and PLAIN, which are also the fallbacks when loading. The color and
 * line type load through CurveStyle, with blue and NORMAL as defaults.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.VectorArrowType;

public class VectorStyle extends CurveStyle
{
    private int arrowLength = 5;
    private int arrowWidth = 5;
    private VectorArrowType arrowType = VectorArrowType.PLAIN;

    public VectorStyle(StorageReadNode node) throws StorageException
    {
        super(node, "vector-style");
        // The initializer values have already been applied here, so each current value serves as
        // the fallback for its key.
        arrowLength = node.getChild("arrow-length").getInt(arrowLength);
        arrowWidth = node.getChild("arrow-width").getInt(arrowWidth);
        arrowType = (VectorArrowType) node.getChild("arrow-type").getObjectOrDefault(arrowType);
    }


    public VectorStyle(Color color, LineType lineType, int arrowSize, VectorArrowType arrowType)
    {
        super("vector-style", color, lineType);
        // The single size sets only the length, and the width keeps its initial 5. For example,
        // DefaultStyles passes 10, giving a 10-by-5 arrowhead.
        this.arrowLength = arrowSize;
        this.arrowType = arrowType;
    }

    public int getArrowLength()
    {
        return arrowLength;
    }

    public void setArrowLength(int arrowLength)
    {
        this.arrowLength = arrowLength;
        fireChange("arrowLength");
    }

    public int getArrowWidth()
    {
        return arrowWidth;
    }

    public void setArrowWidth(int arrowWidth)
    {
        this.arrowWidth = arrowWidth;
        fireChange("arrowWidth");
    }

    public VectorArrowType getArrowType()
    {
        return arrowType;
    }

    public void setArrowType(VectorArrowType arrowType)
    {
        this.arrowType = arrowType;
        fireChange("arrowType");
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("arrow-length").setInt(arrowLength);
        node.createChild("arrow-width").setInt(arrowWidth);
        // The length is also written under "arrow-size", but the storage constructor reads only
        // "arrow-length".
        node.createChild("arrow-size").setInt(arrowLength);
        node.createChild("arrow-type").put(arrowType);
    }
}
