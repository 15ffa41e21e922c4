/*
 * Base for resources that only supply byte streams: getReader and getWriter wrap the subclass's
 * getInputStream and getOutputStream in the charset given at construction, UTF-8 by default.
 */
package rus.sketchpad.helpers.io;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import rus.sketchpad.helpers.IResource;

abstract class EncodingResource implements IResource {

	private final String encoding;

	protected EncodingResource(String encoding) {
		this.encoding = encoding;
	}

	protected EncodingResource() {
		this("UTF-8");
	}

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
