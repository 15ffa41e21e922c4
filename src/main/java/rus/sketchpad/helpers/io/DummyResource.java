/*
 * Placeholder resource handed out by ResourceFactory.dummy: reading hits end of stream at once,
 * writing is discarded, and there is no URL. Only one instance exists because the constructor is
 * private.
 */
package rus.sketchpad.helpers.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import rus.sketchpad.helpers.IResource;

class DummyResource implements IResource {

	public static final DummyResource INSTANCE = new DummyResource();

	private DummyResource() {
	}

	public InputStream getInputStream() {
		return EmptyInputStream.INSTANCE;
	}

	public OutputStream getOutputStream() {
		return DummyOutputStream.INSTANCE;
	}

	public Reader getReader() {
		return EmptyReader.INSTANCE;
	}

	public Writer getWriter() {
		return DummyWriter.INSTANCE;
	}

	public URL toURL() {
		return null;
	}

	public String getName() {
		return "DUMMY_RESOURCE";
	}

	public String toString() {
		return getName();
	}
}
