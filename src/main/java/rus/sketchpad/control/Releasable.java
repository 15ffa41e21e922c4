package rus.sketchpad.control;

/**
 * An object which can be released and pinned for some period of time. Its pinning
 * status will be checked when the situation will be suitable, for example, the 
 * action controller will be to closed to restart itself or the document will be closed.
 * 
 */
public interface Releasable {
	/**
	 * Unlocks the object, unpinning it. Some object may be self-destructed.
	 * @return true if releasable of interest has been unpinned.
	 */
	public boolean release();
}
