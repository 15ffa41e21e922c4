package rus.sketchpad.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property setter with the parts of its owner that a change of the property invalidates.
 * value, invalidates and parts are names used for the same thing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HintedProperty {
	/**
	 * All three may be set at once; Parts.of unites them.
	 */
	InvalidateableParts[] value() default {};

	InvalidateableParts[] invalidates() default {};

	InvalidateableParts[] parts() default {};

	/**
	 * Reads the parts from whichever of the three elements a setter uses.
	 */
	final class Parts {
		private Parts() {
		}

		public static InvalidateableParts[] of(HintedProperty hint) {
			// EnumSet merges the three elements, drops duplicates and orders by declaration order.
			// With no elements set, the result is an empty array.
			java.util.EnumSet<InvalidateableParts> all = java.util.EnumSet.noneOf(InvalidateableParts.class);
			all.addAll(java.util.Arrays.asList(hint.value()));
			all.addAll(java.util.Arrays.asList(hint.invalidates()));
			all.addAll(java.util.Arrays.asList(hint.parts()));
			return all.toArray(new InvalidateableParts[all.size()]);
		}
	}
}
