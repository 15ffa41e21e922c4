package rus.sketchpad.model;

/**
 * Parts of an object that can be marked as needing recomputation or redraw.
 */
public enum InvalidateableParts {
	/** content; itself or children */
	MATH_PROPS,
	/** content; children only */
	CONTENT,
	/** invalidates only rendering, includes invalidation of canvas object itself */
	PRESENTATION
}
