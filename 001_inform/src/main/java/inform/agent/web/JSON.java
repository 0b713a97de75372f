/*
 * Turns Java values into JSON text for the web clients, and parses JSON text through Jetty. Each
 * toString overload builds a StringBuilder and hands it to a private append method. The Object
 * append dispatches on the runtime type and recurses into arrays, iterables, maps and Serializable
 * objects. Every value ends in the string or double appender, which do the escaping and number
 * formatting.
 */
package inform.agent.web;

import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.common.Exceptions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * JSON text of values for the web clients. Parsing is Jetty's: an array gives Object[], an object
 * a Map, a number Long or Double.
 */
public class JSON {

	/**
	 * An object written as a JSON object of the results of its {@link Serialize} methods.
	 */
	public interface Serializable {
	}

	public static Object parse(String text) {
		return org.eclipse.jetty.util.ajax.JSON.parse(text);
	}

	/** The answer {"error":code}. */
	public static String mkError(String code) {
		// The code is quoted and escaped by toString(String), so any text gives a well-formed
		// object.
		return "{\"error\":" + toString(code) + '}';
	}

	public static String toString(String s) {
		StringBuilder out = new StringBuilder();
		append(out, s);
		return out.toString();
	}

	public static String toString(boolean b) {
		return b ? "true" : "false";
	}

	public static String toString(double d) {
		StringBuilder out = new StringBuilder();
		append(out, d);
		return out.toString();
	}

	/** The message of the error (of its cause for a failed task) as a JSON string. */
	public static String toString(Throwable e) {
		// Only one level of ExecutionException is unwrapped, and only when it has a cause;
		// otherwise the ExecutionException's own text is written.
		if (e instanceof ExecutionException && e.getCause() != null)
			e = e.getCause();
		return toString(Exceptions.toString(e, null, null));
	}

	public static String toString(Object value) {
		StringBuilder out = new StringBuilder();
		append(out, value);
		return out.toString();
	}

	/**
	 * The order of the tests matters. BigDecimal, Double and Float come before the general Number
	 * case, so they get their own formatting. Serializable comes after the collection cases, so an
	 * object that is also an Iterable or Map is written as that. Anything unmatched falls back to
	 * its toString() as a JSON string.
	 */
	private static void append(StringBuilder out, Object value) {
		// Null becomes the literal null, a Date its milliseconds since the epoch as a bare number,
		// and an Enum its name() as a string.
		if (value == null)
			out.append("null");
		else if (value instanceof CharSequence || value instanceof Character)
			append(out, value.toString());
		else if (value instanceof Boolean)
			out.append(value.toString());
		else if (value instanceof BigDecimal)
			out.append(((BigDecimal) value).toPlainString());
		else if (value instanceof Double || value instanceof Float)
			append(out, ((Number) value).doubleValue());
		else if (value instanceof Number)
			out.append(value.toString());
		else if (value instanceof Date)
			out.append(((Date) value).getTime());
		else if (value instanceof Enum)
			append(out, ((Enum<?>) value).name());
		else if (value instanceof Throwable)
			out.append(toString((Throwable) value));
		else if (value instanceof IntegerSet) {
			// An IntegerSet is written as an array of the int values its cursors give; nc tells
			// whether a comma is needed before the next item.
			out.append('[');
			boolean nc = false;
			for (Cursor.Integer c : (IntegerSet) value) {
				if (nc)
					out.append(',');
				nc = true;
				out.append(c.value);
			}
			out.append(']');
		} else if (value.getClass().isArray()) {
			// Array.getLength and Array.get also handle primitive arrays by boxing each element,
			// so int[] {1,2} gives [1,2].
			out.append('[');
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				if (i != 0)
					out.append(',');
				append(out, Array.get(value, i));
			}
			out.append(']');
		} else if (value instanceof Iterable) {
			out.append('[');
			boolean nc = false;
			for (Object item : (Iterable<?>) value) {
				if (nc)
					out.append(',');
				nc = true;
				append(out, item);
			}
			out.append(']');
		} else if (value instanceof Map) {
			out.append('{');
			boolean nc = false;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (nc)
					out.append(',');
				nc = true;
				// Keys are forced to strings with String.valueOf, so an Integer key 5 becomes "5"
				// and a null key becomes "null".
				append(out, String.valueOf(e.getKey()));
				out.append(':');
				append(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof Serializable)
			appendSerializable(out, value);
		else
			append(out, value.toString());
	}

	private static void appendSerializable(StringBuilder out, Object value) {
		out.append('{');
		boolean nc = false;
		// getMethods gives only public methods, inherited ones included, in no fixed order; the
		// members follow that order. Each annotated method without parameters becomes a member
		// named after the method.
		for (Method m : value.getClass().getMethods()) {
			if (!m.isAnnotationPresent(Serialize.class) || m.getParameterCount() != 0)
				continue;
			Object v;
			try {
				v = m.invoke(value);
			} catch (ReflectiveOperationException e) {
				// A method that throws is reported as InvocationTargetException, which is a
				// ReflectiveOperationException, so that failure also ends here as an
				// IllegalStateException naming the method.
				throw new IllegalStateException(m.toString(), e);
			}
			if (nc)
				out.append(',');
			nc = true;
			append(out, m.getName());
			out.append(':');
			append(out, v);
		}
		out.append('}');
	}

	/** Integral values are written without a fraction; NaN and infinities as null. */
	private static void append(StringBuilder out, double d) {
		// Example: 3.0 gives 3, -0.0 gives 0 and 2.5 gives 2.5. 1e15 gives 1.0E15, because the
		// long form is kept to magnitudes below 1e15.
		if (Double.isNaN(d) || Double.isInfinite(d))
			out.append("null");
		else if (d == Math.rint(d) && Math.abs(d) < 1e15)
			out.append((long) d);
		else
			out.append(Double.toString(d));
	}

	private static void append(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				case '\b':
					out.append("\\b");
					break;
				case '\f':
					out.append("\\f");
					break;
				default:
					// '<' is escaped too, so that the text is safe inside a script block
					if (c < 0x20 || c == '<' || c == 0x2028 || c == 0x2029)
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}
		out.append('"');
	}
}
