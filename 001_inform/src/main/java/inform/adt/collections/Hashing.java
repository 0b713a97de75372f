package inform.adt.collections;

/**
 * Hash functions for primitive keys. The results are never negative, so they can be reduced with
 * the remainder operator as well as with a power-of-two mask.
 */
public final class Hashing
{
	/**
	 * The 64-bit golden-ratio constant of Fibonacci hashing.
	 */
	private static final long GOLDEN = 0x9E3779B97F4A7C15L;

	private Hashing()
	{
	}

	/**
	 * Hashes the bits of the value; 0.0 and -0.0 give the same hash, since they compare equal.
	 */
	public static int hash(double value)
	{
		if (value == 0)
			value = 0;
		return hash(Double.doubleToLongBits(value));
	}

	static int hash(long value)
	{
		// The multiplication spreads every input bit over the high bits, and the shift keeps 31 of
		// them, so integral ids with zero low mantissa bits still fill the table evenly.
		return (int)((value * GOLDEN) >>> 33);
	}

	static int hash(int value)
	{
		// Sign extension keeps negative ints distinct under the long hash.
		return hash((long)value);
	}
}
