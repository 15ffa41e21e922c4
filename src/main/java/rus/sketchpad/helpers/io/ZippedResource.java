/*
 * Wraps another resource so its bytes are read from and written to a single zip entry, and
 * getReader and getWriter from EncodingResource decode that entry as UTF-8. Name and URL come
 * straight from the wrapped resource; only the streams are transformed.
 */
package rus.sketchpad.helpers.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IResource;

public class ZippedResource extends EncodingResource {

	private static final Log log = LogFactory.getLog(ZippedResource.class);
	/**
	 * Used as the entry's method in getOutputStream, so it must be ZipEntry.STORED or
	 * ZipEntry.DEFLATED.
	 */
	public static final int DEFAULT_COMPRESSION_LEVEL = ZipEntry.DEFLATED;
	public static final String DEFAULT_ENTRY_NAME = "construction";
	private final IResource resource;
	private final int compressionLevel;
	private final String entryName;

	public ZippedResource(IResource resource) {
		this(resource, DEFAULT_COMPRESSION_LEVEL, DEFAULT_ENTRY_NAME);
	}

	public ZippedResource(IResource resource, int compressionLevel) {
		this(resource, compressionLevel, DEFAULT_ENTRY_NAME);
	}

	public ZippedResource(IResource resource, int compressionLevel, String entryName) {
		// Both checks fail at construction rather than on first stream use.
		if (resource == null) {
			throw new NullPointerException("Can't operate with null resource");
		}
		if (entryName == null) {
			throw new NullPointerException("Can't operate with null entryName");
		}

		this.resource = resource;
		this.compressionLevel = compressionLevel;
		this.entryName = entryName;
	}

	public String getName() {
		return resource.getName();
	}

	public InputStream getInputStream() {
		try {
			ZipInputStream result = new ZipInputStream(resource.getInputStream());
			// The returned entry is ignored; reads then yield only the first entry's bytes and
			// stop at its end.
			result.getNextEntry(); //skip to data-container
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Error read zip entry from " + getName(), e);
		}
	}

	public OutputStream getOutputStream() {
		try {
			ZipOutputStream result = new ZipOutputStream(resource.getOutputStream());
			ZipEntry entry = new ZipEntry(entryName);
			// With STORED, putNextEntry needs size and CRC already set and throws ZipException
			// otherwise, which the catch below wraps.
			entry.setMethod(compressionLevel);
			result.putNextEntry(entry);
			// The caller must close this stream so the entry and the zip directory are written
			// through to the wrapped resource.
			return result;
		} catch (IOException e) {
			throw new RuntimeException("Error writing zip entry to " + getName(), e);
		}
	}

	/**
	 * @return the URL of the wrapped resource
	 */
	public URL toURL() {
		return resource.toURL();
	}

	public static void main(String[] args) {
		new ZippedResource(new FileResource("hyperlink.1cmk.gz")).getReader();
	}
}
