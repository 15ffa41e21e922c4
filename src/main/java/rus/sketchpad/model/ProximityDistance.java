/*
 * Immutable pair of a distance and an integer proximity class, used to rank how close a point is
 * to a line. compareTo orders by class first and compares distances only within the same class.
 * min returns the smaller value by that order and returns the first argument on ties.
 */
package rus.sketchpad.model;

/**
 *   Класс, определяющий "близость" точки к линии 
 *   Часть 1 - полное расстояние (double)
 *   Часть 2 - непосредственная близость в линейке (целое)
 */
public final class ProximityDistance implements Comparable {
	private final double distance;
	private final int proximityClass;


	public ProximityDistance(double distance, int indicies) {
		this.distance = distance;
		this.proximityClass = indicies;
	}

	public double getDistance() {
		return distance;
	}

	public int getProximityClass() {
		return proximityClass;
	}
	
	public int compareTo(Object other) {
		if (other == this) return 0;
		ProximityDistance d = (ProximityDistance) other;
		if (proximityClass == d.proximityClass) {
			return Double.compare(distance, d.distance);
		} else {
			// The class difference decides the order, e.g. class 1 sorts before class 3 whatever
			// the distances.
			return proximityClass - d.proximityClass;
		}
	}

	public int compareDistance(double distance) {
		return Double.compare(this.distance, distance);
	}

	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof ProximityDistance))
			return false;

		final ProximityDistance proximity = (ProximityDistance) other;

		// Fields are compared with ==, so equal objects match exactly in both distance and class.
		if (distance != proximity.distance)
			return false;
		if (proximityClass != proximity.proximityClass)
			return false;

		return true;
	}

	public String toString() {
		return "("+distance + ") [class "+proximityClass+"]";
	}
	public int hashCode() {
		// Folds the 64 bits of the distance into an int, then mixes in the class with multiplier
		// 29.
		long temp = Double.doubleToLongBits(distance);
		int result = (int) (temp ^ (temp >>> 32));
		final int PRIME = 29;
		result = PRIME * result + proximityClass;
		return result;
	}
	public static ProximityDistance min(
		ProximityDistance value1,
		ProximityDistance value2) {
		return value1.compareTo(value2) <= 0 ? value1 : value2;
	}
}
