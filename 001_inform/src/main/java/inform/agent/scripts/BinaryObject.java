package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Binary data of scripts (blob values, files, digests...): a growable byte buffer. The internal
 * buffer may be longer than the data; only its first getSize() bytes are the data.
 */
public class BinaryObject extends SmartScriptableObject
{
	private byte[] buffer;
	private int size;

	public BinaryObject()
	{
		// Never null, so the accessors and the growth step need no null check.
		buffer = new byte[0];
	}

	/** Wraps the bytes without copying them; null gives empty data. */
	public BinaryObject(byte[] data)
	{
		buffer = data != null ? data : new byte[0];
		size = buffer.length;
	}

	/**
	 * The whole buffer, which may be longer than the data; only its first getSize() bytes count.
	 */
	public byte[] getInternalBuffer()
	{
		return buffer;
	}

	@PropertyTag
	public int getSize()
	{
		return size;
	}

	/** A copy of the data, exactly getSize() bytes long. */
	public byte[] toByteArray()
	{
		return Arrays.copyOf(buffer, size);
	}

	@FunctionTag
	public void clear()
	{
		buffer = new byte[0];
		size = 0;
	}

	/** Appends everything the stream gives up to its end; the stream is not closed. */
	public void loadFromStream(InputStream in) throws IOException
	{
		while (true)
		{
			// Grow before reading so read always gets room; a zero-length read could return 0 and
			// loop forever. E.g. from empty: 8192, then 16384, then 32768.
			if (size == buffer.length)
				buffer = Arrays.copyOf(buffer, Math.max(8192, buffer.length * 2));
			int n = in.read(buffer, size, buffer.length - size);
			if (n < 0)
				break;
			size += n;
		}
	}

	/** A stream over the data of the object. */
	public static InputStream toInputStream(BinaryObject binary)
	{
		return new ByteArrayInputStream(binary.buffer, 0, binary.size);
	}
}
