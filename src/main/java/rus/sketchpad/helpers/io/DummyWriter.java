/*
 * Writer singleton that drops every character, and whose flush and close do nothing, so the shared
 * instance stays usable after any caller closes it.
 */
package rus.sketchpad.helpers.io;

import java.io.Writer;

class DummyWriter extends Writer {

	public static final DummyWriter INSTANCE = new DummyWriter();

	private DummyWriter() {
	}

	public void write(int c) {
	}

	public void write(char[] cbuf) {
	}

	public void write(String str) {
	}

	public void write(String str, int off, int len) {
	}

	public void write(char[] cbuf, int off, int len) {
	}

	public void flush() {
	}

	public void close() {
	}
}
