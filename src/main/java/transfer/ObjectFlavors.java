/*
 * Defines the clipboard and drag data flavors the application uses as static constants built once,
 * and a Transferable that offers one object under the local flavor and, when requested and
 * possible, under the persistent flavor too. Errors while building a flavor become unchecked
 * exceptions.
 */
package transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import rus.sketchpad.helpers.macro.IMacro;

public final class ObjectFlavors {

    /**
     * A DataFlavor matches another only when MIME type and representation class agree, which is
     * why the transferables compare against these shared constants.
     */
    public final static DataFlavor localObjectFlavor = createMimeFlavor(DataFlavor.javaJVMLocalObjectMimeType, Object.class,"local-object");

    public final static DataFlavor persistentObjectFlavor = createClassFlavor(Object.class, "persistent-object");

    public final static DataFlavor persistentMacroFlavor = createClassFlavor(IMacro.class, "persistent-macro-object");

    public final static DataFlavor xmlFlavor = createMimeFlavor("text/html; charset=UTF-8", String.class, "XML");

    public final static DataFlavor textFlavor = DataFlavor.stringFlavor;

    public final static DataFlavor epsFlavor = createMimeFlavor("image/eps", Object.class, "EPS");

    public final static DataFlavor imageFlavor = DataFlavor.imageFlavor;

    /**
     * Appends the representation class to the MIME string, for example text/html; charset=UTF-8
     * followed by class=java.lang.String. Any failure is rethrown as a RuntimeException with a
     * fixed message; since this runs from static initializers, the class then fails to load with
     * ExceptionInInitializerError.
     */
    private final static DataFlavor createMimeFlavor(String mimeType, Class clazz, String humanName) {
        try {
            return new DataFlavor(mimeType + "; class=" + clazz.getName(), humanName);
        } catch (Exception e) {
            throw new RuntimeException("Nu vse. Pizdetz.");
        }
    }

    /**
     * Same wrapping as createMimeFlavor, around the class-based DataFlavor constructor.
     */
    private final static DataFlavor createClassFlavor(Class clazz, String humanName) {
        try {
            return new DataFlavor(clazz, humanName);
        } catch (Exception e) {
            throw new RuntimeException("Vse. Opiat' pizdetz.");
        }
    }

    public static class ObjectTransferable implements Transferable {

        private final Object object;
        private final DataFlavor[] flavors;

        /**
         * The persistent flavor is offered only when the caller asks for it and the object is
         * Serializable; otherwise only the local flavor is.
         */
        public ObjectTransferable(Object object, boolean persistent) {
            this.object = object;
            if (persistent && object instanceof Serializable)
                flavors = new DataFlavor[]{localObjectFlavor, persistentObjectFlavor};
            else
                flavors = new DataFlavor[]{localObjectFlavor};
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (int i = 0; i < flavors.length; i++)
                if (flavor.equals(flavors[i]))
                    return true;

            return false;
        }

        /**
         * Returns the same object for every supported flavor; any other flavor raises
         * UnsupportedFlavorException.
         */
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            for (int i = 0; i < flavors.length; i++)
                if (flavor.equals(flavors[i]))
                    return object;
            throw new UnsupportedFlavorException(flavor);
        }
    }

}
