package rus.sketchpad.model.dependencies;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kinds of dependency links kept by a DependencyTracker.
 */
public enum DependencyType {
	/** the child depends on its parents */
	CHILD,
	/** the parent depends on its children */
	PARENT,
	/** a smart object (a point on a curve) depends on the curve */
	SMART,
	/** smart dependency of a transformed image */
	TSMART,
	/** presentation depends on other objects */
	PRESENTATION,
	/** a script object uses other objects */
	USED_BY;

	/**
	 * Built once in declaration order; unmodifiable, so callers can't change the shared list.
	 */
	private static final List TYPES = Collections.unmodifiableList(Arrays.asList(values()));

	public static List getTypesList() {
		return TYPES;
	}
}
