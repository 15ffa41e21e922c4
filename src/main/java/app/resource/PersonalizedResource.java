/*
 * Delegates every operation to a FileResource over the given file. The source is read at most
 * once, at construction, and afterwards appears only in toString, so later changes to the source
 * are never seen.
 */
package app.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.IoUtils;

/**
 * Resource backed by a local file; on first use the file is created and filled
 * with a copy of the source resource.
 */
public class PersonalizedResource implements ProjectContext {
	private final ProjectContext source;
	private final FileResource personal;

	/**
	 * IOException from creating the file or copying into it propagates out of the constructor.
	 */
	public PersonalizedResource(ProjectContext source, File file) throws IOException {
		this.source = source;
		if (!file.exists()) {
			IoUtils.createFileIfMissing(file);
			personal = new FileResource(file);
			// The streams are closed in reverse order of opening, each in its own finally block,
			// so a failing copy or close still releases the other stream.
			InputStream inputStream = source.getInputStream();
			try {
				OutputStream outputStream = personal.getOutputStream();
				try {
					IoUtils.copyStream(inputStream, outputStream);
				} finally {
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
		} else {
			personal = new FileResource(file);
		}
	}

	public String getName() {
		return personal.getName();
	}

	public InputStream getInputStream() {
		return personal.getInputStream();
	}

	public OutputStream getOutputStream() {
		return personal.getOutputStream();
	}

	public Reader getReader() {
		return personal.getReader();
	}

	public Writer getWriter() {
		return personal.getWriter();
	}

	public URL toURL() {
		return personal.toURL();
	}

	public boolean exists() {
		return personal.exists();
	}

	public String toString() {
		return "personalized " + source  + " -> " + personal;    
	}
}
