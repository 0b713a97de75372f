package inform.adt;

/**
 * Number to text conversion. A program may install its own converter once at start
 * (NUMBER_CONVERTER); until then whole numbers are written without a fraction, as ids are.
 */
public class NumberConverter {
	protected static NumberConverter NUMBER_CONVERTER;

	private static final NumberConverter PLAIN = new NumberConverter();

	public static String doubleToString(double value) {
		// Read once, so the null test and the call see the same converter.
		NumberConverter converter = NUMBER_CONVERTER;
		return (converter != null ? converter : PLAIN).doubleToStringImpl(value);
	}

	protected String doubleToStringImpl(double value) {
		// A whole double below 1e15 converts to long exactly, so 42.0 gives "42". NaN and
		// infinities fail this test.
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return Double.toString(value);
	}

	/**
	 * Rounds to the power of ten given by digit, half away from zero: digit -2 keeps two decimals,
	 * digit 2 rounds to hundreds.
	 */
	public static double simpleRoundTo(double value, int digit) {
		double factor = Math.pow(10, Math.abs(digit));
		if (digit < 0)
			return Math.signum(value) * Math.floor(Math.abs(value) * factor + 0.5) / factor;
		// For example, 1250 with digit 2 gives 12.5 + 0.5, floored to 13, times 100, which is
		// 1300.
		return Math.signum(value) * Math.floor(Math.abs(value) / factor + 0.5) * factor;
	}
}
