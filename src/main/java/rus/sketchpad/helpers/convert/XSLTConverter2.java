/*
 * Command-line tool that upgrades .mkz packages with the bundled 2_0to4_0.xsl stylesheet. Each
 * package is opened as a ResourceStore, and its "construction" entry is read and transformed. The
 * result is written as the "construction" entry of the output package, which is flushed only after
 * a complete transform. outputFileFor is not overridden, so convertFile and convertDirectory pass
 * the same file as input and output and packages are rewritten in place. main accepts one file
 * path, or a dash flag followed by a file or directory to walk.
 */
package rus.sketchpad.helpers.convert;

import app.resource.ResourceFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import rus.sketchpad.helpers.ResourceStore;

public class XSLTConverter2 extends AbstractXsltConverter {

    public XSLTConverter2(URL stylesheetUrl) {
        super(stylesheetUrl);
    }

    public void convert(final File inFile, final File outFile) throws Exception {

        if (this.stylesheetUrl == null) {
            throw new IllegalStateException("xsl not found");
        }

        System.out.println("converting: " + inFile + " -> " + outFile);

        // With the default outputFileFor, outFile and inFile are the same file, so outStore and
        // inStore are both built from one file; the output entry is opened before the input is
        // read.
        ResourceStore outStore = ResourceFactory.filePackage(outFile);
        if (!outStore.exists("construction")) {
            outStore.create("construction");
        }
        // Set only after both streams have closed without an exception; the finally block reads it
        // to decide whether to flush.
        boolean transformed = false;
        OutputStream os = outStore.openOutputStream("construction");
        try {
            ResourceStore inStore = ResourceFactory.filePackage(inFile);
            InputStream is = inStore.openInputStream("construction");
            try {
                // The input is closed before the output, and the output is closed even when the
                // transform or the input close throws.
                try {
                    transform(is, os);
                } finally {
                    is.close();
                }
            } finally {
                os.close();
            }
            transformed = true;
        } finally {
            // Flushes the package only when reading and transforming succeed, after both streams are
            // closed.
            if (transformed) {
                outStore.flush();
            }
        }
    }

    protected FileFilter createFileFilter() {
        return new FileFilter() {
            public boolean accept(File f) {
                // Admits directories for recursion and .mkz package files only.
                return f.isDirectory() || f.getName().endsWith(".mkz");
            }
        };
    }

    private static void printUsage() {
        System.out.println("Usage: [-r(ecurse)] <in-file|folder-to-start-from>");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            printUsage();
            return;
        }

        // A missing stylesheet yields a null URL, which convert reports as IllegalStateException
        // for each file.
        XSLTConverter2 converter = new XSLTConverter2(XSLTConverter2.class.getResource("/rus/sketchpad/helpers/convert/2_0to4_0.xsl"));
        // Any leading dash is taken as the flag; its letters are never examined, so it selects
        // only the two-argument form.
        boolean recursive = args[0].startsWith("-");

        // One plain path converts that file, a flag plus a path converts a file or walks a
        // directory, and any other combination prints usage.
        if (args.length == 1 && !recursive) {
            converter.convertFile(new File(args[0]));
        } else if (args.length == 2 && recursive) {
            File dir = new File(args[1]);
            if (dir.isFile()) {
                converter.convertFile(dir);
            } else {
                converter.convertDirectory(dir);
            }
        } else {
            printUsage();
        }
    }


}
