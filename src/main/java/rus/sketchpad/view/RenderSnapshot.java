package rus.sketchpad.view;

/**
 * Snapshot made by a {@link SnapshotRenderer}; see {@link ShapeRenderer}.
 */
public interface RenderSnapshot extends Snapshot {
}
