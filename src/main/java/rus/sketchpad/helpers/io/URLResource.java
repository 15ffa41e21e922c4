/*
 * Reads data from a URL, opening a new connection on each getInputStream or getReader call, with
 * the reader decoding as UTF-8. Writes go to shared sinks that drop them, and toURL returns the
 * wrapped URL itself.
 */
package rus.sketchpad.helpers.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IResource;

public class URLResource implements IResource {

	private static final Log log = LogFactory.getLog(URLResource.class);
	public static final String DEFAULT_URL_ENCODING = "UTF-8";
	public static final String DEFAULT_DATA_ENCODING = "UTF-8";

	private final URL url;

	public URLResource(URL url) {
		this.url = url;
	}

	public URLResource(String url)
			throws MalformedURLException {
		this.url = new URL(url);
	}

	public URLResource(URL context, String url)
			throws MalformedURLException {
		this.url = new URL(context, url);
	}

	public String getName() {
		return url.toExternalForm();
	}

	public InputStream getInputStream() {
		try {
			// openStream connects and throws IOException when the target can't be reached; that is
			// wrapped here as unchecked.
			return url.openStream();
		} catch (IOException e) {
			throw new RuntimeException("Error reading data from " + getName(), e);
		}
	}

	public OutputStream getOutputStream() {
		return DummyOutputStream.INSTANCE;
	}

	public Reader getReader() {
		try {
			// Connection failures from getInputStream arrive already unchecked, so this catch only
			// sees a bad charset name.
			return new InputStreamReader(getInputStream(), DEFAULT_DATA_ENCODING);
		} catch (IOException e) {
			throw new RuntimeException("Error reading data from " + getName(), e);
		}
	}

	public Writer getWriter() {
		return DummyWriter.INSTANCE;
	}

	public URL toURL() {
		return url;
	}

	public String toString() {
		return "URLResource:" + getName();
	}
}
