package inform.agent.db.types;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.DatasetField;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Conversions of loose values (Java objects, script values, dataset fields) to the forms the field
 * types keep: numbers, strings, booleans, bytes and dates. Dates are DateTime values (days since
 * 30.12.1899) wherever a number is produced.
 */
public final class ValueCaster
{
	private ValueCaster()
	{
	}

	/**
	 * The value in the form the given type keeps it: Boolean for BOOLEAN, Integer for INTEGER,
	 * Double for the other numeric types and DATE_TIME (an interval stays as it is), String for the
	 * text types, byte[] for BLOB. Arrays are cast element by element; null stays null, and a type
	 * with no conversion (NONE, VARIANT, FILE, GEOMETRY) keeps the value itself.
	 */
	public static Object getCastedValue(DataType type, Object value)
	{
		// Unwrapping comes first so that a wrapped array, a wrapped null or undefined reaches the
		// checks below.
		value = unwrap(value);
		if (value == null)
			return null;
		// Arrays are cast element by element and recursively, so nested arrays keep their shape
		// and the type applies to every leaf.
		if (value instanceof Object[])
		{
			Object[] values = (Object[])value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < values.length; i++)
				result[i] = getCastedValue(type, values[i]);
			return result;
		}
		if (value instanceof NativeArray)
		{
			NativeArray array = (NativeArray)value;
			// The script array's length is a long, and the cast assumes it fits in an int.
			Object[] result = new Object[(int)array.getLength()];
			for (int i = 0; i < result.length; i++)
				result[i] = getCastedValue(type, array.get(i, array));
			return result;
		}
		// Arrays are still turned into Object[] when there is no type, because the array checks
		// come first.
		if (type == null)
			return value;
		switch (type)
		{
			case BOOLEAN:
				return Boolean.valueOf(toBoolean(value));
			case INTEGER:
				return Integer.valueOf(toInt(value));
			case PRIMARY_KEY:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
				return Double.valueOf(toDouble(value));
			case DATE_TIME:
				// An interval is kept whole. toNumber has no case for it and would throw.
				if (value instanceof DateTimeInterval)
					return value;
				return Double.valueOf(toDouble(value));
			case STRING:
			case UNICODE:
			case BIG_NUMBER:
				return toString(value);
			case BLOB:
				return toBytes(value);
			default:
				return value;
		}
	}

	/**
	 * The value as a number. Null reads as 0, booleans as 1 or 0, text is parsed (a comma may stand
	 * for the decimal point), dates give their DateTime value and fields their numeric value.
	 */
	public static Number toNumber(Object value)
	{
		value = unwrap(value);
		if (value == null)
			return Integer.valueOf(0);
		// A Number is returned as it is, so an Integer stays an Integer. Callers read it through
		// doubleValue or intValue.
		if (value instanceof Number)
			return (Number)value;
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
		if (value instanceof CharSequence)
			return Double.valueOf(parseNumber(value.toString()));
		// A java.util.Date holds milliseconds since the epoch. It becomes days since 30.12.1899.
		if (value instanceof Date)
			return Double.valueOf(DateTime.fromUnixTime(((Date)value).getTime()));
		if (value instanceof DatasetField)
			return Double.valueOf(((DatasetField)value).getAsNumber());
		if (value instanceof Scriptable)
		{
			Scriptable s = (Scriptable)value;
			double d = Context.toNumber(s);
			// NaN means the script value has no numeric reading. It is refused rather than passed
			// on as a number.
			if (Double.isNaN(d))
				throw cannotConvert(value, "число");
			// A script Date converts to milliseconds since the epoch.
			if ("Date".equals(s.getClassName()))
				return Double.valueOf(DateTime.fromUnixTime((long)d));
			return Double.valueOf(d);
		}
		throw cannotConvert(value, "число");
	}

	public static double toDouble(Object value)
	{
		return toNumber(value).doubleValue();
	}

	/**
	 * A number given as text, such as a request parameter; a missing or empty text gives 0.
	 */
	public static double toDouble(String value)
	{
		if (value == null)
			return 0;
		return parseNumber(value);
	}

	public static int toInt(Object value)
	{
		// intValue cuts toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return toNumber(value).intValue();
	}

	/**
	 * A whole number given as text; a missing or empty text gives 0, a fraction is cut off.
	 */
	public static int toInt(String value)
	{
		if (value == null)
			return 0;
		// The cast cuts toward zero and clamps past the int range. For example, "3,7" gives 3.
		return (int)parseNumber(value);
	}

	/**
	 * The value as text; null stays null. Whole doubles are written without a fraction.
	 */
	public static String toString(Object value)
	{
		value = unwrap(value);
		if (value == null)
			return null;
		if (value instanceof CharSequence)
			return value.toString();
		// Checked before the general Number case so that doubles go through NumberConverter rather
		// than their own toString.
		if (value instanceof Double || value instanceof Float)
			return NumberConverter.doubleToString(((Number)value).doubleValue());
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof Date)
			return DateTime.toText(DateTime.fromUnixTime(((Date)value).getTime()));
		if (value instanceof DateTimeInterval)
		{
			DateTimeInterval interval = (DateTimeInterval)value;
			return DateTime.toText(interval.getStartDate()) + " - " + DateTime.toText(interval.getEndDate());
		}
		// Bytes are read with ANSI, the same charset toBytes uses for text.
		if (value instanceof byte[])
			return new String((byte[])value, TaggedWriter.ANSI);
		if (value instanceof BinaryObject)
			return new String(((BinaryObject)value).toByteArray(), TaggedWriter.ANSI);
		if (value instanceof DatasetField)
			return ((DatasetField)value).getAsString();
		if (value instanceof Scriptable)
			return Context.toString(value);
		return value.toString();
	}

	/**
	 * The value as a boolean. Null is false, numbers are true when not 0, text may be "true",
	 * "false" or a number.
	 */
	public static boolean toBoolean(Object value)
	{
		value = unwrap(value);
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
		{
			double d = ((Number)value).doubleValue();
			// NaN counts as false, the same as 0.
			return d != 0 && !Double.isNaN(d);
		}
		if (value instanceof CharSequence)
		{
			// The text is trimmed, so " true " counts as true. A blank text is false rather than a
			// parse error.
			String s = value.toString().trim();
			if (s.equalsIgnoreCase("true"))
				return true;
			if (s.isEmpty() || s.equalsIgnoreCase("false"))
				return false;
			return parseNumber(s) != 0;
		}
		if (value instanceof DatasetField)
		{
			DatasetField field = (DatasetField)value;
			if (field.getIsNull())
				return false;
			DataType type = field.getDataType();
			// Numeric and boolean fields compare their number with 0. Any other field goes through
			// its text, so a string field holding "false" is false.
			if (type == DataType.BOOLEAN || (type != null && type.isNumeric()))
				return field.getAsNumber() != 0;
			return toBoolean(field.getAsString());
		}
		if (value instanceof Scriptable)
			return Context.toBoolean(value);
		throw cannotConvert(value, "логическое значение");
	}

	/**
	 * The value as bytes; null stays null. Text gives its ANSI bytes.
	 */
	public static byte[] toBytes(Object value)
	{
		value = unwrap(value);
		if (value == null)
			return null;
		if (value instanceof byte[])
			return (byte[])value;
		if (value instanceof BinaryObject)
			return ((BinaryObject)value).toByteArray();
		if (value instanceof CharSequence)
			return value.toString().getBytes(TaggedWriter.ANSI);
		throw cannotConvert(value, "двоичные данные");
	}

	/**
	 * The value as a date; null stays null. Numbers are DateTime values.
	 */
	public static Date toDate(Object value)
	{
		value = unwrap(value);
		if (value == null)
			return null;
		if (value instanceof Date)
			return (Date)value;
		return new Date(DateTime.toUnixTime(toDouble(value)));
	}

	/**
	 * Strips script wrappers; undefined becomes null.
	 */
	private static Object unwrap(Object value)
	{
		// This loops because one wrapper may hold another.
		while (value instanceof Wrapper)
			value = ((Wrapper)value).unwrap();
		if (value == Undefined.instance)
			return null;
		return value;
	}

	private static double parseNumber(String text)
	{
		String s = text.trim();
		if (s.isEmpty())
			return 0;
		try
		{
			// Only a comma is swapped for a point. "1,5" gives 1.5, but "1,000.5" becomes
			// "1.000.5" and fails.
			return Double.parseDouble(s.replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			// The message quotes the untrimmed text.
			throw cannotConvert(text, "число");
		}
	}

	private static InformException cannotConvert(Object value, String target)
	{
		// Text is quoted. Any other value is named only by its class, so its contents do not
		// appear in the message.
		String text = value instanceof CharSequence ? "\"" + value + "\"" : value.getClass().getSimpleName();
		return new InformException("Значение " + text + " не может быть преобразовано в " + target);
	}
}
