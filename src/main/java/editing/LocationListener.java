package editing;

/**
 * Told when the edited object moves or resizes, so the inline editor follows it.
 */
public interface LocationListener {
	/**
	 * Called on every move or resize of the edited object.
	 */
	void locationChanged();
}
