package rus.sketchpad.storage;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Class should be used to store some compatibility data
 * like version of state format.
 */
public final class Versions {
    private static final Log log = LogFactory.getLog(Versions.class);

    private static String specificationVersion = "4.0";
    private static String implementationVersion = "4.0";

    // extract version from manifest
    static {
        // The class's own resource URL locates the jar. For a class inside a jar it has the form
        // jar:...!/path, so the text up to and including "!" names the jar root.
        String className = Versions.class.getSimpleName() + ".class";
        String classPath = Versions.class.getResource(className).toString();
        int indexOf = classPath.indexOf("!");

        // No "!" means the class was loaded from outside a jar, so both fields keep "4.0".
        if (indexOf < 0) {
            log.warn("Class is not in jar file:" + classPath);
            // leave default
        } else {
            String mainPath = classPath.substring(0, indexOf + 1);
            // Adding "/META-INF/MANIFEST.MF" after the "!" gives the jar URL of the manifest
            // inside that jar.
            String manifestPath = mainPath + "/META-INF/MANIFEST.MF";

            try {
                Manifest manifest = new Manifest(new URL(manifestPath).openStream());
                Attributes attributes = manifest.getMainAttributes();

                // getValue returns null when the manifest lacks the attribute, so a field can
                // become null without any exception.
                specificationVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
                implementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

            } catch (Throwable e) {
                // Any failure while opening or parsing the manifest leaves the fields as they were
                // before the failing step.
                log.error("Error in reading manifest", e);
            }
        }
    }

    /**
     * Private so no instance is created; every member is static.
     */
    private Versions() {

    }

    public static String getImplementationVersion() {
        return implementationVersion;
    }

    public static String getSpecificationVersion() {
        return specificationVersion;
    }

    public static String readVersion(StorageReadNode node) {
        String version = node.getAttribute("version");
        if (version != null) {
            return version;
        }
        return "0.9.0.0";
    }

    public static String readVersionFromElement(Element element) {
        return element.getAttributeValue("version", StorageValues.MATHKIT_NAMESPACE, "0.9.0.0");
    }

    public static void writeVersion(StorageWriteNode node) throws StorageException {
        node.setAttribute("version", "2.0.0.10");
    }

    public static void writeVersionToElement(Element item) {
        // Writes into the same namespace that readVersionFromElement reads from.
        item.setAttribute("version", "2.0.0.10", StorageValues.MATHKIT_NAMESPACE);
    }

    /**
     * Compares two versions.
     * Assume version contains 4 numbers like 2.0.1.9
     * Returns 0 for equal versions, +1 for first is newer.
     */
    public static int compare(String version1, String version2) {
        String[] a1 = version1.split("\\.");
        // A null second version is replaced by the first, so the result is 0 as long as the first
        // parses.
        String[] a2 = (version2 != null ? version2 : version1).split("\\.");
        // Both strings must have the same number of parts, or IllegalArgumentException is thrown.
        // A part that is not a number makes parseInt throw NumberFormatException.
        if (a1.length != a2.length) {
            throw new IllegalArgumentException("Version strings should have same format 'X.X.X.X' but got: '" + version1 + "' and '" + version2 + "'");
        }
        for (int i = 0, count = a1.length; i < count; i++) {
            // Parts are compared as integers, not text, so 10 ranks above 9.
            int int1 = Integer.parseInt(a1[i]);
            int int2 = Integer.parseInt(a2[i]);
            if (int1 > int2) {
                return 1;
            }
            if (int1 < int2) {
                return -1;
            }
        }
        return 0;
    }
}
