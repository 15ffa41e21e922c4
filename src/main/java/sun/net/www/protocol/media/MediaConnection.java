package sun.net.www.protocol.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import rus.sketchpad.model.MediaStore;

/**
 * Resolves media URLs to stored objects through getContent rather than a byte stream.
 */
public class MediaConnection extends URLConnection {

	private final MediaStore resources;

	public MediaConnection(URL url, MediaStore resources) {
		super(url);
		this.resources = resources;
	}

	public void connect() throws IOException {
		// Nothing is opened; lookup happens lazily in getContent.
		connected = true;
	}
	
	public InputStream getInputStream() throws IOException {
		return null;
	}
	
	/**
	 * Looks the path up in the store named by the host, or in this
	 * connection's store when there is no host.
	 */
	public Object getContent() throws IOException {
		String file = url.getFile();

		String host = url.getHost();
		MediaStore result;
		if (host != null && host.length() > 0)
			result = MediaStore.findInstance(host);
		else
			result = this.resources;

		if (result == null)
			return null;

		// Store keys carry no leading slash, so "/a.png" and "a.png" look up the same entry.
		if (file.startsWith("/"))
			return result.get(file.substring(1));
		else
			return result.get(file);
	}

}
