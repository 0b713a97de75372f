package inform.agent;

import inform.adt.NumberConverter;

import org.mozilla.javascript.v8dtoa.FastDtoa;

public class SmartNumberConverter extends NumberConverter {
	
	public static void setAsDefault() {
		// Must run once, before any other converter is installed.
		assert NUMBER_CONVERTER == null;
		NUMBER_CONVERTER = new SmartNumberConverter();
	}
	
	@Override
	protected String doubleToStringImpl(double value) {
		// Treats NaN and infinities as not finite, because NaN fails every comparison. FastDtoa takes
		// no zero (it loops for ever normalizing it), so zero goes to the plain form: "0".
		if (isFinite(value) && value != 0) {
			String result = FastDtoa.numberToString(value);
			// FastDtoa may give up on some values; the plain form is then the fallback.
			if (result != null)
				return result;
		}
		return super.doubleToStringImpl(value);
	}
	
	public static boolean isFinite(double d) {
		return Math.abs(d) <= Double.MAX_VALUE;
	}
	
}
