/*
 * Sits where the JDK's protocol lookup expects a handler, and opens every media URL as a
 * connection to the default media store.
 */
package sun.net.www.protocol.media;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import rus.sketchpad.model.MediaStore;

public class Handler extends URLStreamHandler {

	@Override
    protected URLConnection openConnection(URL u) throws IOException {
		return new MediaConnection(u, MediaStore.getDefault());
	}

}
