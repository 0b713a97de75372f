package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Script reader of a tagged stream (TaggedIO.createReader): next() moves to the next tag, whose
 * number (compared with the TaggedIO.TAG_* constants) and size are properties, and the get...
 * functions read its value. A value left unread is skipped by next().
 */
public class ScriptableTaggedReader extends SmartScriptableObject
{
	private final TaggedReader reader;

	/**
	 * A reader of the first size bytes of data; null data reads as an empty stream.
	 */
	public ScriptableTaggedReader(Scriptable scope, byte[] data, int size)
	{
		setParentScope(scope);
		// Reads from offset 0. A size larger than data is limited to data.length by
		// ByteArrayInputStream, and null data gives length 0, so the first next() is false.
		reader = new TaggedReader(new ByteArrayInputStream(data != null ? data : new byte[0], 0, data != null ? size : 0));
	}

	@Override
	public String getClassName()
	{
		return "TaggedReader";
	}

	/** Moves to the next tag; false at the end of the stream. */
	@FunctionTag
	public boolean next() throws IOException
	{
		return reader.next();
	}

	/** The number of the current tag, 0 at the end of the stream. */
	@PropertyTag
	public int getTag()
	{
		// Compare with the TaggedIO.TAG_* constants.
		return reader.getCurrentTag();
	}

	/** The size of the value of the current tag in bytes. */
	@PropertyTag
	public int getSize()
	{
		return reader.getCurrentTagSize();
	}

	@FunctionTag
	public int getInt() throws IOException, TaggedReaderException
	{
		return reader.getInt();
	}

	@FunctionTag
	public double getDouble() throws IOException, TaggedReaderException
	{
		return reader.getDouble();
	}

	@FunctionTag
	public boolean getBoolean() throws IOException, TaggedReaderException
	{
		return reader.getBoolean();
	}

	/** A text value, ANSI or UTF-8 as it was written. */
	@FunctionTag
	public String getString() throws IOException, TaggedReaderException
	{
		return reader.getString();
	}

	/** A text value written as UTF-16. */
	@FunctionTag
	public String getUnicode() throws IOException, TaggedReaderException
	{
		return reader.getUnicode();
	}

	/** The value as binary data. */
	@FunctionTag
	public BinaryObject getRaw() throws IOException, TaggedReaderException
	{
		// The object gets this reader's scope, like every object handed to the script here.
		BinaryObject result = new BinaryObject(reader.getRaw());
		result.setParentScope(getParentScope());
		return result;
	}

	/** A reader of the tagged stream nested in the value of the current tag. */
	@FunctionTag
	public ScriptableTaggedReader getReader() throws IOException, TaggedReaderException
	{
		// getRaw takes the whole value, so the outer reader goes on past this tag at its next
		// next().
		byte[] data = reader.getRaw();
		// The nested reader shares the outer one's scope and reads all of the value's bytes.
		return new ScriptableTaggedReader(getParentScope(), data, data.length);
	}
}
