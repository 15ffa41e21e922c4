package rus.sketchpad.helpers.expressions.analyze.algorithms;

import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.CursorSource;

/**
 * Iterates over a {@link CursorSource cursor source}, first forward
 * and then backward from the initial position of its cursor.
 * At each step method {@link Callback#visit(ListIteration, java.lang.Object value) Callback.visit} is called.
 * The callback may call
 * {@link ListIteration#getCursor() ListIteration.getCursor} in order to obtain
 * the current cursor, set a result and stop the iteration.
 * 
 */
public class ListIteration {

	/**
	 * Visitor that defines the action performed at
	 * each iteration step.
	 * 
	 * @see ListIteration
	 */
	public static interface Callback<T> {
		void visit(ListIteration iteration, T value);
	}

	private final CursorSource source;
	private final Callback callback;
	private Cursor cursor;
	private Object result;
	private boolean stopped;

	private ListIteration(final CursorSource source, final Callback callback) {
		this.source = source;
		this.callback = callback;
	}

	/**
	 * Iterates over the elements of given source, first forward and then backward
	 * from the initial position, applying given callback to each of them in turn.
	 * 
	 * @return result - null or specified by calling
	 * {@link #setResult(Object) setResult}
	 */
	public static Object iterate(final CursorSource source, final Callback callback) {
		// A fresh instance per call keeps cursor, result and stopped state apart between
		// iterations.
		return (new ListIteration(source, callback)).run();
	}

	/**
	 * Sets the result. <code>result</code>
	 * is returned by {@link #iterate(CursorSource, Callback) iterate}.
	 */
	public void setResult(final Object result) {
		this.result = result;
	}

	/**
	 * Stops iteration after the current step.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * When called from inside {@link Callback#visit(ListIteration, java.lang.Object) callback}
	 * returns current cursor pointer.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	private Object run() {
		// Move up the list:
		cursor = source.iterator();
		while (! cursor.isBeyondEnd()) {
			callback.visit(this, cursor.value());
			if (stopped) {
				return result;
			}
			cursor.next();
		}
		// Move down the list:
		cursor = source.iterator();
		// The starting element was visited in the forward pass, so step back first.
		cursor.previous();
		while (! cursor.isBeyondStart()) {
			callback.visit(this, cursor.value());
			if (stopped) {
				return result;
			}
			cursor.previous();
		}
		// Without a set result, a full run returns null.
		return result;
	}
}
