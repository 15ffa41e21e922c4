/*
 * Declares a named store of resources addressed by string name, which can be created, tested,
 * listed and streamed in or out, plus whole-store flush and clear.
 */
package rus.sketchpad.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public interface ResourceStore {

    String getName();

    URL toURL();

    void create(String name) throws IOException;

    InputStream openInputStream(String name) throws IOException;

    OutputStream openOutputStream(String name) throws IOException;

    boolean exists(String name) throws IOException;

    String[] list() throws IOException;

    void flush() throws IOException;

    void clear() throws IOException;
}
