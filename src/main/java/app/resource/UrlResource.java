/*
 * Read-only ProjectContext over a URL. Each read opens a fresh connection, writes are discarded,
 * and text is always decoded as UTF-8.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.ProjectContext;

public class UrlResource implements ProjectContext {
	private static final Log log = LogFactory.getLog(UrlResource.class);
	private final URL url;

	public UrlResource(URL url) {
		this.url = url;
	}

	/**
	 * Resolves relative against base by URL rules: a base path /d/p.xml with "i.png" gives
	 * /d/i.png.
	 */
	public UrlResource(URL base, String relative) throws MalformedURLException, UnsupportedEncodingException {
		url = new URL(base, relative);
	}

	public String getName() {
		return url.toExternalForm();
	}

	/**
	 * Opening failures surface as RuntimeException, not IOException.
	 */
	public InputStream getInputStream() {
		try {
			return url.openStream();
		} catch (IOException e) {
			throw new RuntimeException("Error reading data from " + getName(), e);
		}
	}

	public OutputStream getOutputStream() {
		return NullOutputStream.NULL_OUTPUT;
	}

	public Reader getReader() {
		try {
			return new InputStreamReader(getInputStream(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Error reading data from " + getName(), e);
		}
	}

	public Writer getWriter() {
		return CanvasController.NULL_WRITER;
	}

	public URL toURL() {
		return url;
	}

	/**
	 * Always true without contacting the URL, so any failure appears only when reading.
	 */
	public boolean exists() {
		return true;
	}

	public String toString() {
		return "URLResource:" + getName();
	}
}
