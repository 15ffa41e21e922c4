/*
 * Presents one plain resource as a package with the single entry "construction" and maps that
 * entry's reads and writes straight to the source. Every other path reads as missing, and writes
 * to it go nowhere.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.ResourceStore;

/**
 * Package holding only the "construction" entry, backed directly by the source resource.
 */
public class SingleEntryPackage implements ResourceStore {
	private final ProjectContext source;

	public SingleEntryPackage(ProjectContext source) {
		this.source = source;
	}

	/**
	 * Nothing is stored per entry, so creating, flushing and clearing have no effect.
	 */
	public void create(String path) throws IOException {
		//do nothing
	}

	public InputStream openInputStream(String path) throws IOException {
		if ("construction".equals(path)) {
			return source.getInputStream();
		} else {
			// The message tells a missing entry apart from a missing source resource.
			if (exists()) {
				throw new IOException("Entry '" + path + "' does not exist in package");
			} else {
				throw new IOException("Package " + source + " does not exists");
			}
		}
	}

	public OutputStream openOutputStream(String path) throws IOException {
		if ("construction".equals(path)) {
			return source.getOutputStream();
		} else {
			// Writes to any other path are silently dropped rather than rejected.
			return NullOutputStream.NULL_OUTPUT;
		}
	}

	/**
	 * Returns true for "construction" even when the source does not exist.
	 */
	public boolean exists(String path) throws IOException {
		return "construction".equals(path);
	}

	public String[] list() throws IOException {
		return new String[] {"construction"};
	}

	public void flush() throws IOException {
		//do nothing
	}

	public void clear() {
		//do nothing
	}

	public String getName() {
		return source.getName();
	}

	public URL toURL() {
		return source.toURL();
	}

	public boolean exists() {
		return source.exists();
	}
}
