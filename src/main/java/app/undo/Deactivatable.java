package app.undo;

/**
 * A handle on a point inside an open transaction; the transaction deactivates it when it is
 * committed or rolled back past that point.
 */
public interface Deactivatable {
}
