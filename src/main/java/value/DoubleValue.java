package value;

/**
 * Value object for double number
 */
public final class DoubleValue
{
	/**
	 * Stored as given, so NaN and infinities are kept.
	 */
	private final double value;

	/**
	 * Creates double value with specified number.
	 * @param value double value
	 */
	public DoubleValue(final double value)
	{
		this.value = value;
	}

	/**
	 * Returns contained double value.
	 * @return double value
	 */
	public double value()
	{
		return value;
	}
}
