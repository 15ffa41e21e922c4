/*
 * Edits a zip archive as an in-memory map from entry name to bytes. The first entry operation
 * loads the whole source archive. Content enters the map through create, then openOutputStream,
 * then close, and reaches the source only when flush rewrites the complete archive from the map.
 * getName, toURL and exists() report on the source and never load it.
 */
package app.resource;

import gnu.trove.THashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ResourceStore;

public class ZipPackage implements ResourceStore {
	private final ProjectContext source;
	private final int method;
	/**
	 * Null until ensureLoaded runs; after that it is the only copy of the contents that the entry
	 * methods see.
	 */
	private Map<String, byte[]> entries;

	public ZipPackage(ProjectContext source, int method) {
		this.source = source;
		this.method = method;
	}

	private void ensureLoaded() throws IOException {
		if (entries == null) {
			entries = new THashMap<String, byte[]>();
			// A missing source leaves the map empty, so a new package starts with no entries.
			if (source.exists()) {
				InputStream inputStream = source.getInputStream();
				ZipInputStream stream = new ZipInputStream(inputStream);
				try {
					ZipEntry entry;
					while ((entry = stream.getNextEntry()) != null) {
						String entryName = entry.getName();
						byte[] buffer = IoUtils.readBytes(stream);
						// A name repeated in the archive keeps the bytes of its last occurrence.
						entries.put(entryName, buffer);
					}
				} finally {
					stream.close();
				}
			}
		}
	}

	public void create(String path) throws IOException {
		ensureLoaded();
		if (entries.containsKey(path)) {
			throw new IOException("File " + path + " already exists");
		}
		entries.put(path, new byte[0]);
	}

	public InputStream openInputStream(final String path) throws IOException {
		ensureLoaded();
		if (!entries.containsKey(path)) {
			if (exists()) {
				throw new IOException("Entry '" + path + "' does not exist in package");
			} else {
				throw new IOException("Package " + source + " does not exists");
			} 
		} else {
			// Each call reads the stored array; a later close of an output stream puts a new array
			// in the map and does not change this stream's data.
			return new ByteArrayInputStream(entries.get(path));
		}
	}

	public OutputStream openOutputStream(final String path) throws IOException {
		ensureLoaded();
		if (!entries.containsKey(path)) {
			throw new IOException("File '" + path + "' does not exist in package. Use 'create' first");
		} else {
			return new ByteArrayOutputStream() {
				public void close() throws IOException {
						// The map changes only on close, so content that is written but never
						// closed is lost, and a later flush writes the old bytes.
						entries.put(path, toByteArray());;
					}

				public String toString() {
					try {
						return toString("UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException("UTF-8 encoding mast be supported");
					}
				}
			};
		}
	}

	public boolean exists(String path) throws IOException {
		ensureLoaded();
		return entries.containsKey(path);
	}

	public String[] list() throws IOException {
		ensureLoaded();
		// Returns a new array in the map's hash order, not in creation order.
		return entries.keySet().toArray(new String[entries.size()]);
	}

	public void flush() throws IOException {
		ensureLoaded();
		// Writes nothing when the source is missing and no entries exist, so an untouched new
		// package leaves its source alone; after clear on an existing source, it writes an empty
		// archive.
		if (source.exists() || !entries.isEmpty()) {
			ZipOutputStream stream = new ZipOutputStream(source.getOutputStream());
			boolean written = false;
			try {
				for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
					String name = entry.getKey();
					byte[] bytes = entry.getValue();
					ZipEntry zipEntry = new ZipEntry(name);
					// With STORED, ZipOutputStream requires size and CRC set beforehand, which
					// this loop does below.
					zipEntry.setMethod(method);
					if (method == ZipEntry.STORED) {
						CRC32 crc = new CRC32();
						crc.update(bytes);
						zipEntry.setSize(bytes.length);
						zipEntry.setCompressedSize(bytes.length);
						zipEntry.setCrc(crc.getValue());
					}
					stream.putNextEntry(zipEntry);
					stream.write(bytes);
					stream.closeEntry();
				}
				// Set only after every entry is written, so the close handler can tell whether the
				// loop failed.
				written = true;
			} finally {
				try {
					// Errors on close are reported unless an earlier error is already propagating.
					stream.close();
				} catch (IOException e) {
					if (written) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Empties the map only; the source keeps its entries until flush.
	 */
	public void clear() throws IOException {
		ensureLoaded();
		entries.clear();    
	}

	protected void finalize() throws Throwable {
		// Nothing is written here: contents held since loading would overwrite, at an unpredictable
		// time, whatever was saved to the source since; callers flush explicitly.
		super.finalize();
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
