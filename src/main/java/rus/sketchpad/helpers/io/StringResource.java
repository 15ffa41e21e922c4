/*
 * Read-only resource over an in-memory string; each stream or reader call starts a fresh read from
 * the first character, and writes are discarded.
 */
package rus.sketchpad.helpers.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;

import rus.sketchpad.helpers.IResource;

public class StringResource implements IResource {

	private final String text;

	public StringResource(String text) {
		this.text = text;
	}

	public InputStream getInputStream() {
		// getBytes with no argument encodes in the platform default charset, not the UTF-8 used by
		// EncodingResource subclasses.
		return new ByteArrayInputStream(text.getBytes());
	}

	public OutputStream getOutputStream() {
		return DummyOutputStream.INSTANCE;
	}

	public Reader getReader() {
		return new StringReader(text);
	}

	public Writer getWriter() {
		return DummyWriter.INSTANCE;
	}

	public URL toURL() {
		return null;
	}

	public String getName() {
		// The name is the whole text.
		return text;
	}

	public String toString() {
		return "StringResource:" + getName();
	}
}
