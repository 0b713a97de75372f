package inform.agent.js;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;

import java.io.IOException;
import java.util.IdentityHashMap;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Writes a script value in the serialization format that Deserialization reads. Every value is one
 * tag of three:
 * <ul>
 * <li>TAG_VALUE (1): a scalar, its payload a stream of one tag: TAG_NUMBER (double), TAG_STRING,
 * TAG_BOOLEAN, TAG_DATE (DateTime double), TAG_BINARY (raw) or TAG_UNDEFINED; an empty payload is
 * null;</li>
 * <li>TAG_OBJECT (3): a stream of TAG_NAME (string) tags, each followed by the value of that
 * property;</li>
 * <li>TAG_ARRAY (5): a stream of the element values.</li>
 * </ul>
 * Functions are not written: properties holding one are left out, a function elsewhere is written
 * as undefined. A value that contains itself is refused.
 */
public class Serialization
{
	static final int TAG_VALUE = 1;
	static final int TAG_NAME = 2;
	static final int TAG_OBJECT = 3;
	static final int TAG_ARRAY = 5;

	static final int TAG_NUMBER = 10;
	static final int TAG_STRING = 11;
	static final int TAG_BOOLEAN = 12;
	static final int TAG_DATE = 13;
	static final int TAG_BINARY = 14;
	static final int TAG_UNDEFINED = 15;

	/**
	 * Kinds of values both formats know.
	 */
	enum Kind
	{
		NULL, UNDEFINED, BOOLEAN, NUMBER, STRING, DATE, BINARY, ARRAY, OBJECT
	}

	/**
	 * Holds the objects on the current nesting chain, compared by identity. An object reached
	 * twice through sibling branches is written twice. Only one that contains itself is refused.
	 */
	private final IdentityHashMap<Object, Object> path = new IdentityHashMap<Object, Object>();

	public void Serialize(Object value, TaggedWriter out) throws IOException
	{
		// Unwrap first, so kindOf sees the script or Java value behind any wrapper.
		value = unwrap(value);
		switch(kindOf(value))
		{
			case ARRAY:
			{
				// Calling enter before the elements and leave after them keeps only the ancestors
				// of the value being written in path.
				enter(value);
				// Elements go to their own buffer. That buffer becomes the raw payload of one
				// TAG_ARRAY tag, which the reader opens as a sub-stream.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter items = new TaggedWriter(data);
				NativeArray array = (NativeArray)value;
				long length = array.getLength();
				for(long i = 0; i < length; i++)
				{
					Object item = element(array, i);
					// A function is written as undefined rather than skipped, so the number of
					// written elements always equals length.
					Serialize(item instanceof Function ? Undefined.instance : item, items);
				}
				// Flush before putRaw so the buffer holds every element.
				items.flush();
				out.putRaw(TAG_ARRAY, data);
				leave(value);
				break;
			}
			case OBJECT:
			{
				enter(value);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter props = new TaggedWriter(data);
				Scriptable object = (Scriptable)value;
				for(Object id : object.getIds())
				{
					Object item = property(object, id);
					// A skipped property writes no name either, so each TAG_NAME is always
					// followed by exactly one value.
					if(item == Scriptable.NOT_FOUND || item instanceof Function)
						continue;
					props.putString(TAG_NAME, String.valueOf(id));
					Serialize(item, props);
				}
				props.flush();
				out.putRaw(TAG_OBJECT, data);
				leave(value);
				break;
			}
			default:
			{
				// Scalars, null and undefined included, are wrapped in a TAG_VALUE payload of one
				// tag. For null the payload stays empty.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter scalar = new TaggedWriter(data);
				writeScalar(value, scalar);
				scalar.flush();
				out.putRaw(TAG_VALUE, data);
			}
		}
	}

	private static void writeScalar(Object value, TaggedWriter out) throws IOException
	{
		switch(kindOf(value))
		{
			case NULL:
				break;
			case UNDEFINED:
				out.putEmpty(TAG_UNDEFINED);
				break;
			case BOOLEAN:
				out.putBool(TAG_BOOLEAN, (Boolean)value);
				break;
			case NUMBER:
				out.putDouble(TAG_NUMBER, ((Number)value).doubleValue());
				break;
			case DATE:
				out.putDouble(TAG_DATE, dateValue(value));
				break;
			case BINARY:
				byte[] data = binaryData(value);
				// Only the first binarySize bytes are written, not the whole length of the
				// returned array.
				out.putRaw(TAG_BINARY, data, binarySize(value));
				break;
			default:
				// STRING, and any other value, is written as its toString text.
				out.putString(TAG_STRING, value.toString());
		}
	}

	private void enter(Object value)
	{
		if(path.put(value, value) != null)
			throw new InformException("Объект содержит ссылку на самого себя и не может быть сериализован");
	}

	private void leave(Object value)
	{
		path.remove(value);
	}

	// ---- helpers shared with ABON ----

	static Object unwrap(Object value)
	{
		// Loops to get past wrappers around wrappers. A BinaryObject is kept as it is, so kindOf
		// sees it as BINARY.
		while(value instanceof Wrapper && !(value instanceof BinaryObject))
			value = ((Wrapper)value).unwrap();
		return value;
	}

	/**
	 * Kind of an unwrapped value; Java objects of other classes count as strings (their text).
	 */
	static Kind kindOf(Object value)
	{
		if(value == null)
			return Kind.NULL;
		// A function has no serialized form and counts as undefined.
		if(value instanceof Undefined || value instanceof Function)
			return Kind.UNDEFINED;
		if(value instanceof Boolean)
			return Kind.BOOLEAN;
		if(value instanceof Number)
			return Kind.NUMBER;
		if(value instanceof CharSequence || value instanceof Character)
			return Kind.STRING;
		if(value instanceof BinaryObject || value instanceof byte[])
			return Kind.BINARY;
		if(value instanceof java.util.Date)
			return Kind.DATE;
		// NativeArray is a Scriptable, so it must be tested before the general Scriptable case,
		// which would take it as an object.
		if(value instanceof NativeArray)
			return Kind.ARRAY;
		if(value instanceof Scriptable)
		{
			// A script Date is recognized by its class name, not by its Java class.
			if("Date".equals(((Scriptable)value).getClassName()))
				return Kind.DATE;
			return Kind.OBJECT;
		}
		// Any other Java object counts as a string.
		return Kind.STRING;
	}

	/**
	 * A date as a DateTime double; an invalid date gives NaN.
	 */
	static double dateValue(Object value)
	{
		double millis;
		if(value instanceof java.util.Date)
			millis = ((java.util.Date)value).getTime();
		else
			millis = ScriptRuntime.toNumber(value);
		// This test comes before the cast because (long) of NaN is 0, which would turn an invalid
		// date into the Unix epoch.
		if(Double.isNaN(millis))
			return Double.NaN;
		// The cast drops any fraction of a millisecond.
		return DateTime.fromUnixTime((long)millis);
	}

	static byte[] binaryData(Object value)
	{
		if(value instanceof byte[])
			return (byte[])value;
		return ((BinaryObject)value).getInternalBuffer();
	}

	static int binarySize(Object value)
	{
		if(value instanceof byte[])
			return ((byte[])value).length;
		return ((BinaryObject)value).getSize();
	}

	static Object element(NativeArray array, long index)
	{
		// Indexes above Integer.MAX_VALUE cannot use the int lookup. They are looked up by their
		// decimal name, e.g. "3000000000".
		Object item = index <= Integer.MAX_VALUE
				? array.get((int)index, array)
				: array.get(Long.toString(index), array);
		// A hole in the array reads as undefined, so later positions keep their index.
		return item == Scriptable.NOT_FOUND ? Undefined.instance : unwrap(item);
	}

	static Object property(Scriptable object, Object id)
	{
		Object item;
		// Numeric ids are integer indexes and use the indexed lookup.
		if(id instanceof Number)
			item = object.get(((Number)id).intValue(), object);
		else
			item = object.get(String.valueOf(id), object);
		// NOT_FOUND is returned as it is, so the caller can skip the property.
		return item == Scriptable.NOT_FOUND ? item : unwrap(item);
	}
}
