/*
 * Gives access to one local file: input and output streams, a file URL, an existence check and a
 * display name. I/O failures come back as RuntimeException with the absolute path in the message.
 */
package app.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads and writes a local file, as UTF-8 text.
 */
public class FileResource extends EncodedResource {

	private final File file;

	public FileResource(File file) {
		this.file = file;
	}

	public FileResource(String fileName) {
		this(new File(fileName));
	}

	public File getFile() {
		return file;
	}

	/**
	 * A missing or unreadable file makes FileInputStream throw, and the error is wrapped in an
	 * unchecked exception.
	 */
	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new RuntimeException("Can't read file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Truncates an existing file; missing parent folders are created.
	 */
	public OutputStream getOutputStream() {
		try {
			// Using the absolute file gives a relative name such as "a.txt" a parent folder: the
			// working directory.
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new RuntimeException("Can't write file " + file.getAbsolutePath(), e);
		}
	}

	public URL toURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException("Can't make an URL of " + file, e);
		}
	}

	public boolean exists() {
		return file.exists();
	}

	public String getName() {
		try {
			// The canonical path resolves "." and ".." parts. If that fails, the absolute path is
			// returned instead.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public String toString() {
		return "FileResource:[" + getName() + "]";
	}
}
