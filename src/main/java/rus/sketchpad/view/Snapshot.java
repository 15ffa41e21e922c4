package rus.sketchpad.view;

/**
 * Snapshot of a curve; see {@link ShapeRenderer}.
 */
public interface Snapshot extends ShapeRenderer {
}
