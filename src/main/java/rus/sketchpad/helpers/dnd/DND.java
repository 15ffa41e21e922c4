/*
 * Holds the data flavors for macro drag and drop and clipboard transfers. One is built here to
 * pass the macro object itself within one JVM, and the XML and text flavors are taken from
 * ObjectFlavors.
 */
package rus.sketchpad.helpers.dnd;

import java.awt.datatransfer.DataFlavor;

import rus.sketchpad.helpers.macro.IMacro;
import transfer.ObjectFlavors;

/**
 * Data flavors of macro drag and drop and clipboard transfers.
 */
public final class DND {

    /**
     * The live macro object, within one JVM.
     */
    public static final DataFlavor JVM_LOCAL_MACRO_FLAVOR = createLocalFlavor(IMacro.class, "local-macro");

    public static final DataFlavor XML_FLAVOR = ObjectFlavors.xmlFlavor;

    public static final DataFlavor TEXT_FLAVOR = ObjectFlavors.textFlavor;

    private DND() {
    }

    private static DataFlavor createLocalFlavor(Class clazz, String humanName) {
        try {
            // The MIME type names the class, and the class's own loader is passed so the flavor
            // can resolve it; a ClassNotFoundException is rethrown unchecked, so the failure
            // surfaces when DND is first loaded.
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + "; class=" + clazz.getName(), humanName, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Can't create flavor for " + clazz, e);
        }
    }
}
