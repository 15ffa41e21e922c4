/*
 * Reads and writes one file on disk, with character access from EncodingResource in UTF-8. Each
 * stream call opens a new file stream, which the caller must close.
 */
package rus.sketchpad.helpers.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileResource extends EncodingResource {

	private final File file;

	public FileResource(File file) {
		this.file = file;
	}

	public FileResource(String fileName) {
		this.file = new File(fileName);
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new RuntimeException("Can't read file " + file.getAbsolutePath(), e);
		}
	}

	public OutputStream getOutputStream() {
		try {
			// FileOutputStream truncates an existing file, so opening for writing discards its
			// contents even if nothing is then written.
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new RuntimeException("Can't write file " + file.getAbsolutePath(), e);
		}
	}

	public URL toURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException("What the fuck!?? " + file);
		}
	}

	public String getName() {
		try {
			// The canonical path resolves "." and ".." segments and links; if that lookup fails,
			// the absolute path is used instead, so getName never throws.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public String toString() {
		return "FileResource:[" + getName() + "]";
	}
}
