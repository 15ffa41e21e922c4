/*
 * Named resource that can report whether it exists and be opened as byte streams, character reader
 * or writer, or a URL.
 */
package rus.sketchpad.helpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

public interface ProjectContext extends IResource {

    String getName();

    InputStream getInputStream();

    OutputStream getOutputStream();

    Reader getReader();

    Writer getWriter();

    URL toURL();

    boolean exists();
}
