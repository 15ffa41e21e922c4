/*
 * Treats the source as a zip archive holding one entry. Reading moves to the first entry and
 * returns its decompressed data, while writing starts a new archive with one entry of the
 * configured name and method; text goes through EncodedResource in UTF-8.
 */
package app.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rus.sketchpad.helpers.ProjectContext;

public class ZipEntryResource extends EncodedResource {
	private final ProjectContext source;
	private final int method;
	private final String entryName;

	public ZipEntryResource(ProjectContext source) {
		// These are the defaults ResourceFactory relies on: compression method 8 and the entry
		// name "construction".
		this(source, 8, "construction");
	}

	public ZipEntryResource(ProjectContext source, int method, String entryName) {
		if (source == null) {
			throw new NullPointerException("Can't operate with null resource");
		}
		if (entryName == null) {
			throw new NullPointerException("Can't operate with null entryName");
		}
		this.source = source;
		this.method = method;
		this.entryName = entryName;
	}

	public String getName() {
		return source.getName();
	}

	public InputStream getInputStream() {
		try {
			ZipInputStream stream = new ZipInputStream(source.getInputStream());
			// Only the first entry is read, whatever its name; an archive with no entries reads as
			// empty.
			stream.getNextEntry();   //we have only one entry in this archive
			return stream;
		} catch (IOException e) {
			throw new RuntimeException("Error read zip entry from " + getName(), e);
		}
	}

	public OutputStream getOutputStream() {
		try {
			// Each call begins a whole new archive on the source, and the caller must close the
			// returned stream to finish it.
			ZipOutputStream stream = new ZipOutputStream(source.getOutputStream());
			ZipEntry zipEntry = new ZipEntry(entryName);
			zipEntry.setMethod(method);
			stream.putNextEntry(zipEntry);
			return stream;
		} catch (IOException e) {
			throw new RuntimeException("Error writing zip entry to " + getName(), e);
		}
	}

	public URL toURL() {
		return source.toURL();
	}

	public boolean exists() {
		return source.exists();
	}
}
