/*
 * Runs XML through one XSLT stylesheet and walks directory trees converting each matching file.
 * convertDirectory recurses through the entries the subclass's filter admits and hands files to
 * convertFile. convertFile asks outputFileFor for the target and calls the subclass's convert,
 * whose implementations stream data through transform. The compiled stylesheet lives in one
 * instance field and is reused for every file this converter handles.
 */
package rus.sketchpad.helpers.convert;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public abstract class AbstractXsltConverter {

    protected final URL stylesheetUrl;
    private final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    /**
     * Compiled stylesheet, null until the first transform call; once set it serves all later
     * files, and if compiling throws it stays null so the next call tries again.
     */
    private Transformer transformer = null;

    public AbstractXsltConverter(URL stylesheetUrl) {
        this.stylesheetUrl = stylesheetUrl;
    }

    protected void transform(InputStream is, OutputStream os) throws Exception {
        // the stylesheet is compiled lazily on first use
        if (transformer == null) {
            // The stylesheet stream is closed in finally whether or not compilation succeeds;
            // stylesheetUrl must be non-null here, which both convert implementations check before
            // calling transform.
            InputStream xslis = stylesheetUrl.openStream();
            try {

                Source xsl = new StreamSource(xslis);
                this.transformer = transformerFactory.newTransformer(xsl);
            } finally {
                xslis.close();
            }
        }

        Source xmlSource = new StreamSource(is);
        Result result = new StreamResult(os);
        // Writes the transformed document to os; neither stream is closed here, so callers own
        // both.
        transformer.transform(xmlSource, result);
    }

    /**
     * Converts every accepted file below fromDirectory, depth first. A failure on one file is
     * printed to standard error and the walk goes on with the next entry, but exceptions from
     * recursing into a subdirectory are not caught here and end the walk.
     */
    protected void convertDirectory(File fromDirectory) throws Exception {
        // The filter has to admit directories as well as files, otherwise no subdirectory ever
        // reaches the recursive branch.
        for (File f : fromDirectory.listFiles(createFileFilter())) {
            if (f.isFile()) {
                try {
                    convertFile(f);
                } catch (Throwable ex) {
                    System.err.println("Error converting " + f + ": " + ex.getMessage());
                }
            } else {
                convertDirectory(f);
            }
        }
    }

    /**
     * Decides which directory entries convertDirectory sees: both files to convert and directories
     * to descend into must pass it.
     */
    protected abstract FileFilter createFileFilter();

    protected void convertFile(File inFile) throws Exception {
        File outFile = outputFileFor(inFile);
        convert(inFile, outFile);
    }

    /**
     * Default target is the input file itself, so unless a subclass overrides this the conversion
     * rewrites the file in place.
     */
    protected File outputFileFor(File inFile) {
        return inFile;
    }

    protected abstract void convert(File inFile, File outFile) throws Exception;

}
