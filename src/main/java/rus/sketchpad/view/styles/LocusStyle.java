/*
 * Curve style for a locus, under the type id "locus-style", adding a connectNodes flag that starts
 * true and is saved as "connect-nodes". Loading goes through CurveStyle, so the color and line
 * type fall back to blue and NORMAL.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.LineType;

public class LocusStyle extends CurveStyle
{
    private final static Log log = LogFactory.getLog(LocusStyle.class);

    private boolean connectNodes = true;

    public LocusStyle(Color color, LineType lineType)
    {
        super("locus-style", color, lineType);
    }

    public LocusStyle(StorageReadNode node) throws StorageException
    {
        super(node, "locus-style");
        // The initializer value true has already been applied by this point, so it serves as the
        // fallback when the key is missing.
        connectNodes = node.getChild("connect-nodes").getBooleanOrDefault(connectNodes);
    }


    public boolean isConnectNodes()
    {
        return connectNodes;
    }

    public void setConnectNodes(boolean connectNodes)
    {
        this.connectNodes = connectNodes;
        // Notifies listeners under the name "connectNodes", as every setter does with its own
        // property name.
        fireChange("connectNodes");
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        super.save(node);
        node.createChild("connect-nodes").setBoolean(connectNodes);
    }
}
