package inform.agent.js;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.BinaryObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * ABON, a binary notation of script values in a tagged stream: each value is one tag.
 * TAG_NULL, TAG_UNDEFINED, TAG_FALSE and TAG_TRUE are empty; TAG_INT holds a 32-bit integer,
 * TAG_DOUBLE a double, TAG_STRING a string, TAG_DATE a DateTime double, TAG_BINARY raw bytes;
 * TAG_ARRAY holds a stream of the element values, TAG_OBJECT a stream of TAG_KEY (string) tags
 * each followed by the property value. No value tag is 1, 3 or 5, the first tags of the older
 * Serialization format, so a reader can tell the two apart by the first tag.
 * <p>
 * Functions are not written: properties holding one are left out, a function elsewhere becomes
 * undefined. A value that contains itself is refused.
 */
public class ABON
{
	static final int TAG_NULL = 20;
	static final int TAG_UNDEFINED = 21;
	static final int TAG_FALSE = 22;
	static final int TAG_TRUE = 23;
	static final int TAG_INT = 24;
	static final int TAG_DOUBLE = 25;
	static final int TAG_STRING = 26;
	static final int TAG_DATE = 27;
	static final int TAG_BINARY = 28;
	static final int TAG_ARRAY = 29;
	static final int TAG_OBJECT = 30;
	static final int TAG_KEY = 31;

	public static void serialize(Object value, TaggedWriter out) throws IOException
	{
		// The path holds the containers on the current branch by identity. An object that appears
		// twice side by side is written twice; only a cycle is refused.
		write(Serialization.unwrap(value), out, new IdentityHashMap<Object, Object>());
		out.flush();
	}

	/**
	 * Reads the value at the reader's next tag; an empty stream gives undefined.
	 */
	public static Object deserialize(TaggedReader in, Context cx, Scriptable scope) throws IOException, TaggedReaderException
	{
		// An empty stream gives undefined.
		if(!in.next())
			return Undefined.instance;
		return read(in, cx, scope);
	}

	private static void write(Object value, TaggedWriter out, IdentityHashMap<Object, Object> path) throws IOException
	{
		switch(Serialization.kindOf(value))
		{
			case NULL:
				out.putEmpty(TAG_NULL);
				break;
			case UNDEFINED:
				out.putEmpty(TAG_UNDEFINED);
				break;
			case BOOLEAN:
				out.putEmpty(((Boolean)value) ? TAG_TRUE : TAG_FALSE);
				break;
			case NUMBER:
			{
				double number = ((Number)value).doubleValue();
				// The cast truncates, and the equality test keeps fractions, NaN and values
				// outside int range as doubles. For example, 3.0 becomes TAG_INT 3, while 3.5 and
				// 2^31 stay doubles.
				int integer = (int)number;
				// -0.0 stays a double so that its sign survives
				if(integer == number && (integer != 0 || 1 / number > 0))
					out.putInt32(TAG_INT, integer);
				else
					out.putDouble(TAG_DOUBLE, number);
				break;
			}
			case STRING:
				out.putString(TAG_STRING, value.toString());
				break;
			case DATE:
				out.putDouble(TAG_DATE, Serialization.dateValue(value));
				break;
			case BINARY:
				out.putRaw(TAG_BINARY, Serialization.binaryData(value), Serialization.binarySize(value));
				break;
			case ARRAY:
			{
				enter(value, path);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter items = new TaggedWriter(data);
				NativeArray array = (NativeArray)value;
				long length = array.getLength();
				for(long i = 0; i < length; i++)
					write(Serialization.element(array, i), items, path);
				items.flush();
				out.putRaw(TAG_ARRAY, data);
				// The container leaves the path once written, so siblings may share it.
				path.remove(value);
				break;
			}
			case OBJECT:
			{
				enter(value, path);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter props = new TaggedWriter(data);
				Scriptable object = (Scriptable)value;
				for(Object id : object.getIds())
				{
					Object item = Serialization.property(object, id);
					// A missing property and a function are left out together with their key.
					if(item == Scriptable.NOT_FOUND || item instanceof Function)
						continue;
					// The key is written before its value; the reader requires this pairing.
					props.putString(TAG_KEY, String.valueOf(id));
					write(item, props, path);
				}
				props.flush();
				out.putRaw(TAG_OBJECT, data);
				path.remove(value);
				break;
			}
		}
	}

	private static void enter(Object value, IdentityHashMap<Object, Object> path)
	{
		// put returns a non-null value only when this container is already on the path.
		if(path.put(value, value) != null)
			throw new InformException("Объект содержит ссылку на самого себя и не может быть сериализован");
	}

	private static Object read(TaggedReader in, Context cx, Scriptable scope) throws IOException, TaggedReaderException
	{
		switch(in.getCurrentTag())
		{
			case TAG_NULL:
				return null;
			case TAG_UNDEFINED:
				return Undefined.instance;
			case TAG_FALSE:
				return Boolean.FALSE;
			case TAG_TRUE:
				return Boolean.TRUE;
			case TAG_INT:
				// Integers come back as Double because script numbers are doubles, so 3 is read as
				// 3.0.
				return Double.valueOf(in.getInt());
			case TAG_DOUBLE:
				return in.getDouble();
			case TAG_STRING:
				return in.getString();
			case TAG_DATE:
				return Deserialization.newDate(cx, scope, in.getDouble());
			case TAG_BINARY:
				return new BinaryObject(in.getRaw());
			case TAG_ARRAY:
			{
				TaggedReader items = in.getStreamReader();
				ArrayList<Object> list = new ArrayList<Object>();
				while(items.next())
					list.add(read(items, cx, scope));
				return cx.newArray(scope, list.toArray());
			}
			case TAG_OBJECT:
			{
				TaggedReader props = in.getStreamReader();
				Scriptable object = cx.newObject(scope);
				while(props.next())
				{
					// Every value in an object stream must follow a TAG_KEY, and a key with no
					// value is a format error.
					if(props.getCurrentTag() != TAG_KEY)
						TaggedReader.throwInvalidTag();
					String key = props.getString();
					if(!props.next())
						TaggedReader.throwInvalidFormat();
					object.put(key, object, read(props, cx, scope));
				}
				return object;
			}
			default:
				// Any other tag, including a tag of the older Serialization format, is refused.
				TaggedReader.throwInvalidTag();
				return null;
		}
	}

	private ABON()
	{}
}
