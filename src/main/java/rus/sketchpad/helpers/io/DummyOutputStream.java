/*
 * Output stream singleton that accepts and drops every byte; resources without write access hand
 * it out as their output.
 */
package rus.sketchpad.helpers.io;

import java.io.OutputStream;

class DummyOutputStream extends OutputStream {

	public static final DummyOutputStream INSTANCE = new DummyOutputStream();

	private DummyOutputStream() {
	}

	public void write(byte[] b) {
	}

	public void write(byte[] b, int off, int len) {
	}

	public void write(int b) {
	}
}
