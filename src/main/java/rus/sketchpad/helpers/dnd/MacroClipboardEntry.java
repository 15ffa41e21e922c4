/*
 * Wraps one macro for clipboard and drag-and-drop transfer and offers it in three flavors. Within
 * the same JVM it hands over the macro object itself. For XML it stores the macro into an
 * in-memory storage and exports that as text. It also offers plain text. The flavor list, the
 * supported-flavor check and getTransferData all name the same three flavors, so a flavor added to
 * one must be added to the other two.
 */
package rus.sketchpad.helpers.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroFactory;
import rus.sketchpad.storage.StorageUtils;
import rus.sketchpad.storage.impl.RAMStorage;

public class MacroClipboardEntry implements Transferable {
    private IMacro macro;

    public MacroClipboardEntry(IMacro macro) {
        this.macro = macro;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DND.JVM_LOCAL_MACRO_FLAVOR, DND.XML_FLAVOR, DND.TEXT_FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DND.JVM_LOCAL_MACRO_FLAVOR) || flavor.equals(DND.XML_FLAVOR) || flavor.equals(DND.TEXT_FLAVOR);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(DND.JVM_LOCAL_MACRO_FLAVOR)) {
            return macro;
        } else if (flavor.equals(DND.XML_FLAVOR)) {
            Element element = new Element("macro");
            try {
                RAMStorage ramStorage = new RAMStorage();
                // The macro is put into a fresh RAMStorage through the default store node, and
                // that storage is then exported under the "macro" root element. Any failure is
                // rethrown unchecked, so callers get a RuntimeException rather than a checked
                // exception.
                StorageUtils.defaultStoreNode(ramStorage, new MacroFactory()).put(macro);
                StorageUtils.exportToXML(ramStorage, element);
                StringWriter writer = new StringWriter(1000);
                new XMLOutputter(Format.getPrettyFormat()).output(element, writer);
                return writer.toString();
            } catch (Exception e) {
                throw new RuntimeException("Can't serialize macro", e);
            }
        } else if (flavor.equals(DND.TEXT_FLAVOR)) {
            return "";
        }
        // Any flavor not matched above is rejected with the standard exception.
        throw new UnsupportedFlavorException(flavor);
    }

    public IMacro getMacro() {
        return macro;
    }
}
