/*
 * Reads a named resource through a Class's resource lookup, and getReader from EncodingResource
 * decodes those bytes (UTF-8 unless an encoding is given). Writes go to a shared stream that
 * discards them.
 */
package rus.sketchpad.helpers.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ClassPathResource extends EncodingResource {

	private final String name;
	private final Class clazz;

	public ClassPathResource(String name) {
		this.name = name;
		// With no class given, relative names resolve against this class's own package,
		// rus/sketchpad/helpers/io.
		this.clazz = ClassPathResource.class;
	}

	public ClassPathResource(String name, Class clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public ClassPathResource(String name, Class clazz, String encoding) {
		super(encoding);
		this.name = name;
		this.clazz = clazz;
	}

	public InputStream getInputStream() {
		// Class.getResourceAsStream returns null rather than throwing when nothing matches, so
		// null becomes an unchecked error naming both the resource and the class.
		final InputStream inputStream = clazz.getResourceAsStream(name);
		if (inputStream == null) {
			throw new RuntimeException("Can't find resource '" + name
					+ "' in classpath based on class " + clazz);
		}
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return DummyOutputStream.INSTANCE; //Do You realy think we have write access???
	}

	public URL toURL() {
		// Unlike getInputStream, a missing resource yields null here instead of an exception.
		return clazz.getResource(name);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "ClassPathResource:[" + clazz + "->" + getName() + "]";
	}
}
