/*
 * Puts two conditions in front of a wrapped filter: the object must be valid and selectable under
 * the user restrictions. Because && short-circuits, the wrapped filter only sees objects that pass
 * both checks.
 */
package filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.UserRestrictions;
import rus.sketchpad.model.ICanvasObject;

public class ValidatedFilter implements Filter {

	private static final Log log = LogFactory.getLog(ValidatedFilter.class);

	private final Filter filter;
	private final UserRestrictions validator;

	public ValidatedFilter(Filter filter, UserRestrictions validator) {
		this.filter = filter;
		this.validator = validator;
	}

	public boolean evaluate(ICanvasObject object) {
		return object.isValid() && validator.canSelect(object) && filter.evaluate(object);
	}

}
