/*
 * Reads a named classpath resource as a ProjectContext and discards all writes, with text going
 * through EncodedResource in UTF-8.
 */
package app.resource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ClassPathResource extends EncodedResource {
	private final String name;
	private final Class owner;

	public ClassPathResource(String name) {
		this.name = name;
		// Lookups go through this class, so a name without a leading slash resolves inside its
		// package: "a.txt" means app/resource/a.txt.
		owner = ClassPathResource.class;
	}

	/**
	 * A missing resource raises RuntimeException instead of yielding null.
	 */
	public InputStream getInputStream() {
		InputStream inputStream = owner.getResourceAsStream(name);
		if (inputStream == null) {
			throw new RuntimeException("Can't find resource '" + name + "' in classpath based on class " + owner);
		}
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return NullOutputStream.NULL_OUTPUT;
	}

	public URL toURL() {
		return owner.getResource(name);
	}

	public boolean exists() {
		URL url = owner.getResource(name);
		return url != null;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "ClassPathResource:[" + owner + "->" + getName() + "]";
	}
}
