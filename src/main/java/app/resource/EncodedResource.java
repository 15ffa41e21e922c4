/*
 * Base for resources that supply only byte streams and a name. It builds Readers and Writers over
 * the subclass's getInputStream and getOutputStream in one fixed encoding, UTF-8 unless another is
 * given.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import rus.sketchpad.helpers.ProjectContext;

abstract class EncodedResource implements ProjectContext {
	private final String encoding;

	protected EncodedResource(String encoding) {
		this.encoding = encoding;
	}

	protected EncodedResource() {
		this("UTF-8");
	}

	/**
	 * Any IOException, including an unsupported encoding, becomes a RuntimeException naming the
	 * resource.
	 */
	public Reader getReader() {
		try {
			return new InputStreamReader(getInputStream(), encoding);
		} catch (IOException e) {
			throw new RuntimeException("Can't read from " + getName(), e);
		}
	}

	public Writer getWriter() {
		try {
			return new OutputStreamWriter(getOutputStream(), encoding);
		} catch (IOException e) {
			throw new RuntimeException("Can't write to " + getName(), e);
		}
	}
}
