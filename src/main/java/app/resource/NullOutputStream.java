/*
 * Shared output stream that discards every byte, handed out by read-only resources so that callers
 * can write to them without failing.
 */
package app.resource;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream {
	public static final NullOutputStream NULL_OUTPUT = new NullOutputStream();

	private NullOutputStream() {
	}

	public void write(byte[] bytes) throws IOException {
	}

	public void write(byte[] bytes, int i, int i1) throws IOException {
	}

	public void write(int i) throws IOException {
	}
}
