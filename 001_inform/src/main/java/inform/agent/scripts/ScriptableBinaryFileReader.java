package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.javascript.Scriptable;

/**
 * Script object reading a binary stream (a file or a URL opened by Net.openBinaryFile) into
 * BinaryObject values; the script closes it with close().
 */
public class ScriptableBinaryFileReader extends SmartScriptableObject
{
	private final InputStream in;

	public ScriptableBinaryFileReader(Scriptable scope, InputStream in)
	{
		setParentScope(scope);
		// getAtEndOfStream needs mark/reset, which BufferedInputStream supports.
		this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
	}

	@Override
	public String getClassName()
	{
		return "BinaryFileReader";
	}

	/** True when nothing is left to read. */
	@PropertyTag
	public boolean getAtEndOfStream() throws IOException
	{
		// Peeks one byte, and reset puts it back, so the next read still gets it.
		in.mark(1);
		int b = in.read();
		in.reset();
		return b < 0;
	}

	/** Up to count bytes, fewer at the end of the stream, empty after it. */
	@FunctionTag
	public BinaryObject read(int count) throws IOException
	{
		// A negative count reads nothing; readNBytes would throw on it.
		byte[] data = in.readNBytes(Math.max(count, 0));
		BinaryObject result = new BinaryObject(data);
		result.setParentScope(getParentScope());
		return result;
	}

	/** The rest of the stream. */
	@FunctionTag
	public BinaryObject readAll() throws IOException
	{
		BinaryObject result = new BinaryObject();
		result.loadFromStream(in);
		result.setParentScope(getParentScope());
		return result;
	}

	@FunctionTag
	public void close() throws IOException
	{
		in.close();
	}
}
