package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Scriptable;

/**
 * Script object reading a text stream (a file or a URL opened by Net.openTextFile) line by line
 * or in pieces; the script closes it with close().
 */
public class ScriptableTextFileReader extends SmartScriptableObject
{
	private final BufferedReader reader;

	public ScriptableTextFileReader(Scriptable scope, Reader reader)
	{
		setParentScope(scope);
		// Wrapping is needed for mark/reset in getAtEndOfStream and for readLine.
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	@Override
	public String getClassName()
	{
		return "TextFileReader";
	}

	/** True when nothing is left to read. */
	@PropertyTag
	public boolean getAtEndOfStream() throws IOException
	{
		// Peeks one character, and reset puts it back for the next read.
		reader.mark(1);
		int c = reader.read();
		reader.reset();
		return c < 0;
	}

	/** The next line without its line break, null at the end of the stream. */
	@FunctionTag
	public String readLine() throws IOException
	{
		return reader.readLine();
	}

	/** Up to count characters, fewer at the end of the stream, "" after it. */
	@FunctionTag
	public String read(int count) throws IOException
	{
		StringBuilder result = new StringBuilder();
		// The buffer is capped at 8192 chars, so count 20000 is read in pieces of at most 8192 and
		// is not allocated at once. Zero or a negative count gives an empty buffer, and the loop
		// does not run.
		char[] buffer = new char[Math.min(Math.max(count, 0), 8192)];
		while (result.length() < count)
		{
			// Never asks for more than is still missing, so the result never exceeds count.
			int n = reader.read(buffer, 0, Math.min(buffer.length, count - result.length()));
			// The stream ended before count characters.
			if (n < 0)
				break;
			result.append(buffer, 0, n);
		}
		return result.toString();
	}

	/** The rest of the stream. */
	@FunctionTag
	public String readAll() throws IOException
	{
		StringBuilder result = new StringBuilder();
		char[] buffer = new char[8192];
		int n;
		while ((n = reader.read(buffer)) >= 0)
			result.append(buffer, 0, n);
		return result.toString();
	}

	@FunctionTag
	public void close() throws IOException
	{
		reader.close();
	}
}
