package filter;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Visibility;

/**
 * Matches either only visible objects, or visible and hidden objects;
 * superhidden objects never match.
 */
public class VisibilityFilter implements Filter {

	private final boolean visibleOnly;
	private final boolean includeSuperHidden;

	/**
	 * @param visibleOnly
	 *            set to <code>true</code> if only visible should match, set to
	 *            <code>false</code> if visible and hidden should match.
	 */
	public VisibilityFilter(boolean visibleOnly) {
		this.visibleOnly = visibleOnly;
		includeSuperHidden = false;
	}

	public boolean evaluate(ICanvasObject object) {
		Visibility visibility = object.getVisibility();
		// With visibleOnly false, any visibility except SUPERHIDDEN passes.
		return (!visibleOnly || visibility == Visibility.VISIBLE)
				&& (includeSuperHidden || visibility != Visibility.SUPERHIDDEN);
	}

}
