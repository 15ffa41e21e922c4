package rus.sketchpad.model;

import rus.sketchpad.global.ResourceHelper;

/**
 * Measurement unit of angles.
 */
public enum AngleMU {
	RADIAN("angle-mu.radian"),
	DEGREE("angle-mu.degree");

	private final String notationKey;

	private AngleMU(String notationKey) {
		this.notationKey = notationKey;
	}

	/**
	 * @return the value, given in units, expressed in this unit
	 */
	public double convertFrom(double value, AngleMU units) {
		if (units == this)
			return value;
		// With only two units, a different source unit means converting into this one, e.g. DEGREE
		// from PI radians gives 180.
		return this == RADIAN ? Math.toRadians(value) : Math.toDegrees(value);
	}

	/**
	 * @return the unit's sign (resource key angle-mu.radian / angle-mu.degree)
	 */
	public String getLocalizedNotation() {
		return ResourceHelper.getString(notationKey);
	}
}
