package rus.sketchpad.helpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

/**
 * Named resource that can be read, written and addressed by URL. {@link ProjectContext} adds the
 * existence check.
 */
public interface IResource {

    String getName();

    /**
     * Streams, readers and writers all refer to the resource named by getName.
     */
    InputStream getInputStream();

    OutputStream getOutputStream();

    Reader getReader();

    Writer getWriter();

    URL toURL();
}
