package inform.agent.db.sql;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over a String, for handing text to parsers such as StreamTokenizer. Unlike
 * StringReader it takes no lock and reading after close is harmless (end of text).
 */
public class ParserStringReader extends Reader
{
	private String text;
	private int position;

	public ParserStringReader(String text)
	{
		this.text = text;
	}

	@Override
	public int read() throws IOException
	{
		if (text == null || position >= text.length())
			return -1;
		return text.charAt(position++);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		// A zero length returns 0 even at end of text, as Reader requires.
		if (length == 0)
			return 0;
		if (text == null || position >= text.length())
			return -1;
		// For example, 10 characters left and length 4096 read 10.
		int count = Math.min(length, text.length() - position);
		text.getChars(position, position + count, buffer, offset);
		position += count;
		return count;
	}

	@Override
	public void close()
	{
		// Dropping the text makes every later read return -1.
		text = null;
	}
}
