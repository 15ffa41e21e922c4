package app.resource;

import java.io.Writer;

/**
 * Holds the shared writer that discards every character, for resources that can't be written.
 */
final class CanvasController {

	/**
	 * Holds no state, so one instance serves everyone. Writes after close are ignored too.
	 */
	public static final Writer NULL_WRITER = new Writer() {
		public void write(char[] cbuf, int off, int len) {
		}

		public void write(int c) {
		}

		public void write(String str, int off, int len) {
		}

		public void flush() {
		}

		public void close() {
		}
	};

	private CanvasController() {
	}
}
