package inform.agent.js;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.BinaryObject;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Reads values written by Serialization back into script values (objects, arrays, Date objects,
 * BinaryObjects, strings, numbers and booleans) created in the given scope.
 */
public class Deserialization
{
	private final Context cx;
	private final Scriptable scope;

	public Deserialization(Context cx, Scriptable scope)
	{
		this.cx = cx;
		this.scope = scope;
	}

	/**
	 * Reads the value of the reader's current tag; a reader that has no current tag (an empty
	 * stream) gives null.
	 */
	public Object DeserializeCurrent(TaggedReader in) throws IOException, TaggedReaderException
	{
		// Tag 0 means the reader has no current tag, so an empty stream reads as null.
		switch(in.getCurrentTag())
		{
			case 0:
				return null;
			case Serialization.TAG_VALUE:
				return readScalar(in.getStreamReader());
			case Serialization.TAG_OBJECT:
			{
				TaggedReader props = in.getStreamReader();
				Scriptable object = cx.newObject(scope);
				while(props.next())
				{
					// Properties come as pairs: a TAG_NAME tag, then the tag of its value. Any
					// other tag in the name position is refused.
					if(props.getCurrentTag() != Serialization.TAG_NAME)
						TaggedReader.throwInvalidTag();
					String name = props.getString();
					// A name with no value after it is a format error, not a missing property.
					if(!props.next())
						TaggedReader.throwInvalidFormat();
					// The reader is left on the value tag, so the nested call reads exactly one
					// value.
					object.put(name, object, DeserializeCurrent(props));
				}
				return object;
			}
			case Serialization.TAG_ARRAY:
			{
				TaggedReader items = in.getStreamReader();
				ArrayList<Object> list = new ArrayList<Object>();
				// Elements are read in stream order, so indexes match the written array. Holes
				// were written as undefined.
				while(items.next())
					list.add(DeserializeCurrent(items));
				return cx.newArray(scope, list.toArray());
			}
			default:
				TaggedReader.throwInvalidTag();
				return null;
		}
	}

	private Object readScalar(TaggedReader in) throws IOException, TaggedReaderException
	{
		// An empty scalar payload is how Serialization writes null.
		if(!in.next())
			return null;
		switch(in.getCurrentTag())
		{
			case Serialization.TAG_UNDEFINED:
				return Undefined.instance;
			case Serialization.TAG_BOOLEAN:
				return in.getBoolean();
			case Serialization.TAG_NUMBER:
				return in.getDouble();
			case Serialization.TAG_STRING:
				return in.getString();
			case Serialization.TAG_DATE:
				return newDate(cx, scope, in.getDouble());
			case Serialization.TAG_BINARY:
				return new BinaryObject(in.getRaw());
			default:
				TaggedReader.throwInvalidTag();
				return null;
		}
	}

	/**
	 * A script Date for a DateTime double; NaN gives an invalid date.
	 */
	static Object newDate(Context cx, Scriptable scope, double value)
	{
		// NaN is passed through as is, so the Date is invalid. Only real values go through
		// DateTime.toUnixTime.
		double millis = Double.isNaN(value) ? Double.NaN : (double)DateTime.toUnixTime(value);
		return cx.newObject(scope, "Date", new Object[] { millis });
	}
}
