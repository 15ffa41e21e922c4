/*
 * Command-line tool that applies the bundled 1_5to2_0.xsl stylesheet to .gmt files and writes each
 * result next to its input under an .mk or .mkz name. main accepts either a single plain file
 * path, or a dash flag followed by a file or directory. The base class's convertFile and
 * convertDirectory then route each file through outputFileFor and convert. The compress choice
 * changes only the output extension in this code; writing goes through
 * ResourceFactory.fileResource.
 */
package rus.sketchpad.helpers.convert;

import app.resource.ResourceFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;

public class XSLTConverter extends AbstractXsltConverter {

    private final boolean compressOutput;

    public XSLTConverter(URL stylesheetUrl, boolean compressOutput) {
        super(stylesheetUrl);
        this.compressOutput = compressOutput;
    }

    /**
     * Opens the output before the input; the nested finally blocks close the input first and the
     * output last, even when the transform throws.
     */
    public void convert(File inMkFile, File outMkFile) throws Exception {
        if (stylesheetUrl == null) {
            throw new RuntimeException("xslt not found");
        }

        OutputStream os = ResourceFactory.fileResource(outMkFile).getOutputStream();
        try {
            FileInputStream is = new FileInputStream(inMkFile);
            try {
                transform(is, os);
            } finally {
                is.close();
            }
        } finally {
            os.close();
        }
    }


    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            printUsage();
            return;
        }

        // Any first argument starting with a dash counts as the flag, so "-x dir" walks dir
        // without compression and "-c dir" walks it with compression.
        boolean recursive = args[0].startsWith("-");
        // The 'c' is read from a flag only, after its dash as in "-c", never from a path.
        boolean compress = recursive && args[0].indexOf('c') > 0;

        // getResource returns null when the stylesheet is missing from the classpath; convert then
        // throws "xslt not found" for each file.
        XSLTConverter converter = new XSLTConverter(XSLTConverter.class.getResource("/rus/sketchpad/helpers/convert/1_5to2_0.xsl"), compress);

        // Traced cases: ["a.gmt"] converts that file, ["-c", "d"] converts or walks d, while
        // ["-c"] or ["a.gmt", "d"] fall through to the usage message.
        if (args.length == 1 && !recursive) {
            converter.convertFile(new File(args[0]));
        } else if (args.length == 2 && recursive) {
            File dir = new File(args[1]);
            // A path that is a file is converted directly; anything else is walked as a directory.
            if (dir.isFile()) {
                converter.convertFile(dir);
            } else {
                converter.convertDirectory(dir);
            }
        } else {
            printUsage();
        }
    }

    @Override
    protected FileFilter createFileFilter() {
        return new FileFilter() {
            public boolean accept(File f) {
                // Admits directories so convertDirectory can descend, and files whose names end in
                // .gmt.
                return f.isDirectory() || f.getName().endsWith(".gmt");
            }
        };
    }

    @Override
    protected File outputFileFor(File inFile) {
        String name = inFile.getName();
        // Strips one trailing .gmt and appends .mk, plus z when compressing: drawing.gmt becomes
        // drawing.mkz with compression on. The \z anchor removes only the final extension, so
        // a.gmt.gmt becomes a.gmt.mk.
        return new File(inFile.getParentFile(), name.replaceFirst("\\.gmt\\z", "") + ".mk" + (compressOutput ? "z" : ""));
    }

    private static void printUsage() {
        System.out.println("Usage: [-c(ompress)] <in-file>");
    }

}
