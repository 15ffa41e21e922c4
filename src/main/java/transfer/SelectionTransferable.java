/*
 * Wraps a selection of canvas objects from a sheet and frame for clipboard or drag transfer.
 * Depending on the requested flavor it returns itself for in-process use, a macro built by the
 * selection macro factory from the type serializer, a string of object-ref tags, or a plain text
 * list of the objects. The getters expose the held frame, sheet, targets, area and builder to
 * whoever receives the local-object flavor.
 */
package transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.controllers.SelectionMacroFactory;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.TypeSerializer;

public class SelectionTransferable implements Transferable {

    private static final Log log = LogFactory.getLog(SelectionTransferable.class);
    private transient IFrame frame;
    private transient ISheet sheet;
    private transient Iterable targets;
    /**
     * Kept only for getArea; no flavor in getTransferData uses it.
     */
    private Rectangle2D area;
    private final SelectionMacroFactory builder;
    private final TypeSerializer storage;

    public SelectionTransferable(IFrame frame, ISheet sheet, Iterable targets, Rectangle2D area, SelectionMacroFactory builder, TypeSerializer storage) {
        this.sheet = sheet;
        this.frame = frame;
        this.targets = targets;
        this.area = area;
        this.builder = builder;
        this.storage = storage;
    }

    public IFrame getFrame() {
        return frame;
    }

    public ISheet getSheet() {
        return sheet;
    }

    /**
     * Builds a new array on every call, in the order local object, macro, EPS, XML, text;
     * isDataFlavorSupported accepts the same five.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{ObjectFlavors.localObjectFlavor, ObjectFlavors.persistentMacroFlavor, ObjectFlavors.epsFlavor, ObjectFlavors.xmlFlavor, ObjectFlavors.textFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(ObjectFlavors.localObjectFlavor) ||
                flavor.equals(ObjectFlavors.persistentMacroFlavor) ||
                flavor.equals(ObjectFlavors.epsFlavor) ||
                flavor.equals(ObjectFlavors.xmlFlavor) ||
                flavor.equals(ObjectFlavors.textFlavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The local flavor hands back this transferable itself, so an in-process receiver reads
        // the selection through the getters.
        if (flavor.equals(ObjectFlavors.localObjectFlavor))
            return this;
        else if (flavor.equals(ObjectFlavors.persistentMacroFlavor)) {
            try {
                // A StorageException from building the macro is logged and rethrown as an
                // IOException carrying its message.
                return builder.createBaseMacro(storage);
            } catch (StorageException e) {
                log.error("Can't build macro", e);
                throw new IOException("Can't build macro:" + e.getMessage());
            }
        } else if (flavor.equals(ObjectFlavors.xmlFlavor)) {
            // targets is iterated anew on each request. Each target gives an opening object-ref
            // tag with its uid and no closing tag; uid 7 yields <object-ref ref="7" >.
            StringBuilder builder1 = new StringBuilder();
            for (ICanvasObject target : (Iterable<ICanvasObject>) targets)
                builder1.append("<object-ref ref=\"").append(target.getUid()).append("\" >");
            return builder1.toString();
        } else if (flavor.equals(ObjectFlavors.textFlavor)) {
            // Puts a comma and space after every item, so targets A and B give "A, B, ".
            StringBuilder builder1 = new StringBuilder();
            for (ICanvasObject target : (Iterable<ICanvasObject>) targets)
                builder1.append(target).append(", ");
            return builder1.toString();
        } else if (flavor.equals(ObjectFlavors.epsFlavor)) {
            throw new UnsupportedFlavorException(flavor);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public Iterable getTargets() {
        return targets;
    }

    public Rectangle2D getArea() {
        return area;
    }

    public SelectionMacroFactory getBuilder() {
        return builder;
    }


}
