/*
 * Gives Rhino scripts a TaggedIO object that turns BinaryObject buffers into tagged readers and
 * converts script values to and from tagged binary form. Script serialization goes through ABON,
 * while deserialization reads the first tag and hands the stream either to ABON or to the
 * Deserialization class. A static helper serializes with the Serialization class for Java callers,
 * and deserializeToJS repeats the same dispatch for callers that already hold a reader, context
 * and scope. Fixed tag numbers are published as read-only constants on the object.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.js.ABON;
import inform.agent.js.Deserialization;
import inform.agent.js.Serialization;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TaggedIOLibrary extends ScriptableObject
{
	private static final String[] jsMethods =
		{ "createReader","serialize", "deserialize" };

	public TaggedIOLibrary(Scriptable scope)
	{
		setParentScope(scope);
		// Registers the three script functions by name from this class; the tag constants below
		// are added as read-only properties.
		defineFunctionProperties(jsMethods, TaggedIOLibrary.class,
				0);

		
		
		putConstProperty( this, "TAG_EOF", 0 );
		putConstProperty( this, "TAG_STREAM", 202 );
		putConstProperty( this, "TAG_NODE_REF", 151 );
		putConstProperty( this, "TAG_DATAMODEL", 152 );
		putConstProperty( this, "TAG_INPUT_PARAMETERS", 153 );
		putConstProperty( this, "TAG_OBJECT_ACL", 154 );
		putConstProperty( this, "TAG_NODE_BASED_ACL", 155 );
		putConstProperty( this, "TAG_OBJECT_ACCESS", 156 );
		putConstProperty( this, "TAG_CONTROL_PARAMETER", 157 );
		putConstProperty( this, "TAG_DATASOURCE_DEFINITION", 158 );
		putConstProperty( this, "TAG_DATASOURCE_FIELD_REF", 159 );
		putConstProperty( this, "TAG_CONST_REF", 160 );
		putConstProperty( this, "TAG_TABLE_FIELD_NAMESPACE", 161 );
		putConstProperty( this, "TAG_DATASOURCE_FIELD_NAMESPACE", 162 );
		putConstProperty( this, "TAG_FIELD_REF", 163 );
		putConstProperty( this, "TAG_DATAMODEL_REF", 164 );
	}

	@Override
	public String getClassName()
	{
		return "TaggedIO";
	}
	
	/**
	 * Only a BinaryObject first argument supplies data, passed as its internal buffer together
	 * with its valid size. With no argument or any other type, the reader gets a null buffer and
	 * size 0.
	 */
	public static Object createReader(Context cx, Scriptable thisObj,
			Object[] args, Function funObj)
	{
		byte[] data = null;
		int size = 0;

		if (args.length > 0)
		{
			Object obj = args[0];

			if (obj instanceof BinaryObject)
			{
				BinaryObject binObj = (BinaryObject) obj;

				data = binObj.getInternalBuffer();
				size = binObj.getSize();
			}

		}

		return new ScriptableTaggedReader(thisObj, data, size);
	}
	/**
	 * Writes with the Serialization class and flushes the writer before the stream, so buffered
	 * output reaches the bytes taken afterwards. An IOException is rethrown through
	 * InformException.wrap.
	 */
	public static byte[] serializeObject(Object object)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		Serialization serializer = new Serialization();
		try
		{
			serializer.Serialize(object, writer);
			writer.flush();
			stream.flush();
			
			
			return stream.toByteArray();
		} catch (IOException e)
		{
			throw InformException.wrap(e);
		}

	}
	
	/**
	 * Script-facing serializer: it encodes through ABON into a fresh in-memory stream and wraps
	 * the resulting bytes in a new BinaryObject.
	 */
	public BinaryObject serialize(Object obj) throws IOException
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(result);
		ABON.serialize( obj, writer );
		return new BinaryObject( result.toByteArray() );
	}
	
	public Object deserialize(Object obj) throws IOException, TaggedReaderException
	{
		if(!( obj instanceof BinaryObject ))
		{
			throw new InformException("Ожидается BinaryObject");
		}
		
		BinaryObject binObj = (BinaryObject)obj;
		
		// An empty buffer deserializes to null without a reader ever being created.
		if( binObj.getSize() == 0 )
		{
			return null;
		}
		
		TaggedReader reader = new TaggedReader( BinaryObject.toInputStream(binObj));
		
		// Reads one tag to choose the decoder. Any tag other than 3, 5 or 1 is pushed back with
		// tagback, so ABON starts from that tag. With those three tags, or when the stream has no
		// tag, Deserialization continues from the current position. For example, a stream that
		// opens with tag 152 goes to ABON.
		if( reader.next() &&
			reader.getCurrentTag() != 3 &&
			reader.getCurrentTag() != 5 &&
			reader.getCurrentTag() != 1
			)
		{
			reader.tagback();
			return ABON.deserialize(reader, Context.getCurrentContext(), getParentScope());
		}
		
		Deserialization d = new Deserialization(Context.getCurrentContext(), getParentScope());
		return d.DeserializeCurrent( reader );
	}
	
	/**
	 * Same dispatch as deserialize, but for Java callers that pass their own context and scope.
	 * The reader must sit just before the value, because one tag is consumed to make the choice.
	 */
	public static Object deserializeToJS(Context cx, Scriptable scope, TaggedReader reader) throws IOException, TaggedReaderException
    {
		if( 
			reader.next() &&
			reader.getCurrentTag() != 3 &&
			reader.getCurrentTag() != 5 &&
			reader.getCurrentTag() != 1
			)
		{
			reader.tagback();
			return ABON.deserialize(reader, cx, scope);
		}
		
		Deserialization d = new Deserialization( cx, scope );
		return d.DeserializeCurrent( reader ); 
	}
}
