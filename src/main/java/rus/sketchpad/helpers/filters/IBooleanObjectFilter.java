package rus.sketchpad.helpers.filters;

import filter.Filter;

/**
 * Older name of {@link Filter}: decides whether a canvas object takes part in a pick, selection or
 * tool step.
 */
public interface IBooleanObjectFilter extends Filter {
}
