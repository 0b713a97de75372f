package org.mozilla.javascript;

/**
 * Access to Rhino's script Date objects, whose class NativeDate is package-private: this helper
 * lives in Rhino's package for that reason.
 */
public final class NativeDateHelper
{
	/** The class of script Date objects. */
	public static final Class<?> NATIVE_DATE_CLASS = NativeDate.class;

	private NativeDateHelper()
	{
	}

	/**
	 * The time of a script Date in milliseconds since 1970-01-01 UTC; an invalid date (NaN) gives 0.
	 */
	public static long toUnixTime(ScriptableObject date)
	{
		// Casting NaN to long gives 0; fractions are cut toward zero, and a non-Date argument
		// throws ClassCastException.
		return (long)((NativeDate)date).getJSTimeValue();
	}
}
