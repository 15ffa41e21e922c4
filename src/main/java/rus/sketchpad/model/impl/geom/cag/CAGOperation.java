/*
 * Four ways to fold a sequence of java.awt.geom.Area values into one: the first area seeds an
 * empty result, and each later one is intersected, added, subtracted or exclusive-or'ed into it in
 * order. Empty input yields an empty Area, and every element must be an Area or the cast throws.
 */
package rus.sketchpad.model.impl.geom.cag;

import java.awt.geom.Area;

public enum CAGOperation {
	INTERSECT {
		@Override
		public Area compute(Iterable areas) {
			Area currentArea = new Area();

			// Seeding with the first area matters: intersecting into the empty starting Area would
			// always give an empty result.
			boolean isFirst = true;
			for (Object object : areas) {
				Area area = (Area) object;

				if (isFirst) {
					currentArea.add(area);
					isFirst = false;
				} else {
					currentArea.intersect(area);
				}
			}

			return currentArea;
		}
	},

	UNION {
		@Override
		public Area compute(final Iterable areas) {
			Area area = new Area();

			for (Object object : areas) {
				area.add((Area) object);
			}

			return area;
		}
	},

	SUBTRUCTIONS {
		@Override
		public Area compute(final Iterable areas) {
			Area currentArea = new Area();

			boolean isFirst = true;
			for (Object object : areas) {
				Area area = (Area) object;

				if (isFirst) {
					currentArea.add(area);
					isFirst = false;
				} else {
					// With areas A, B, C the result is A minus B minus C, so operand order decides
					// the outcome.
					currentArea.subtract(area);
				}
			}

			return currentArea;
		}
	},

	EXCLUSIVE_OR {
		@Override
		public Area compute(final Iterable areas) {
			Area currentArea = new Area();

			boolean isFirst = true;
			for (Object object : areas) {
				Area area = (Area) object;

				if (isFirst) {
					currentArea.add(area);
					isFirst = false;
				} else {
					currentArea.exclusiveOr(area);
				}
			}

			return currentArea;
		}
	};

	/**
	 * Each call builds a new Area; the seed is added into it rather than used directly.
	 */
	public abstract Area compute(Iterable area);
}
