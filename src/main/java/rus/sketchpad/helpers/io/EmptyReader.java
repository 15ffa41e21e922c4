/*
 * Reader singleton that is always at end of stream; close does nothing, so the shared instance
 * survives being closed by any caller.
 */
package rus.sketchpad.helpers.io;

import java.io.Reader;

class EmptyReader extends Reader {

	public static final EmptyReader INSTANCE = new EmptyReader();

	private EmptyReader() {
	}

	public int read() {
		return -1;
	}

	public int read(char[] cbuf) {
		return -1; //End-of-Stream
	}

	public int read(char[] cbuf, int off, int len) {
		return -1; //End-of-Stream
	}

	public void close() {
	}

	public long skip(long n) {
		return 0;
	}

	/**
	 * Reports true because a read returns -1 at once without blocking.
	 */
	public boolean ready() {
		return true;
	}
}
