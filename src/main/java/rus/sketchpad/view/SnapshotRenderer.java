package rus.sketchpad.view;

/**
 * A line renderer whose snapshots are {@link RenderSnapshot}s.
 */
public interface SnapshotRenderer extends LineRenderer {
}
