/*
 * Input stream singleton that is always at end of stream: each read returns -1 and skip moves
 * nothing, so it keeps no state.
 */
package rus.sketchpad.helpers.io;

import java.io.InputStream;

class EmptyInputStream extends InputStream {

	public static final EmptyInputStream INSTANCE = new EmptyInputStream();

	private EmptyInputStream() {
	}

	public int read(byte[] b) {
		return -1; //End-of-Stream
	}

	public int read(byte[] b, int off, int len) {
		return -1; //End-of-Stream
	}

	public long skip(long n) {
		return 0;
	}

	public int read() {
		return -1;
	}
}
