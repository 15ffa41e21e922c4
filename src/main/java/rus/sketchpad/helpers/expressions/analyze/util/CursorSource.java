package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Gives a fresh cursor on each call.
 */
public interface CursorSource extends Enumerable {
}
