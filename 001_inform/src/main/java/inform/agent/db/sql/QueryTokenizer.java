package inform.agent.db.sql;

/**
 * Splits SQL text into tokens. Blanks between tokens are skipped, line breaks are tokens of their
 * own. After nextToken, value holds the text of the token read.
 */
public class QueryTokenizer
{
	public enum Token
	{
		/** A name or keyword; '#', '@', '$' and '_' count as letters. A "quoted" name is a word too. */
		Word,
		Number,
		/** A 'quoted' string literal, quotes included. */
		Text,
		/** An operator or punctuation: one character, or a two-character operator such as <=. */
		Symbol,
		/** A -- or /* comment, markers included. */
		Comment,
		/** A line break; its value is "\n". */
		Line,
		/** The end of the text; its value is empty. */
		Eof
	}

	/** The text of the last token. */
	public String value;

	private final String text;
	private int position;
	/** True when blanks stood before the last token. */
	private boolean spaced;

	public QueryTokenizer(String text)
	{
		// Null text gives Eof at once.
		this.text = text == null ? "" : text;
	}

	public Token nextToken()
	{
		int length = text.length();
		spaced = false;
		while (position < length)
		{
			char c = text.charAt(position);
			// Line breaks stop the skip so that they come out as Line tokens.
			if (c == '\n' || c == '\r' || !Character.isWhitespace(c))
				break;
			position++;
			spaced = true;
		}
		if (position >= length)
		{
			value = "";
			return Token.Eof;
		}
		int start = position;
		char c = text.charAt(position);
		char next = position + 1 < length ? text.charAt(position + 1) : '\0';
		if (c == '\r' || c == '\n')
		{
			// "\r\n" and a lone '\r' each count as one line break.
			position += (c == '\r' && next == '\n') ? 2 : 1;
			value = "\n";
			return Token.Line;
		}
		if (c == '-' && next == '-')
		{
			// The comment stops before the line break, so the break still gives its own Line
			// token.
			while (position < length && text.charAt(position) != '\n' && text.charAt(position) != '\r')
				position++;
			value = text.substring(start, position);
			return Token.Comment;
		}
		if (c == '/' && next == '*')
		{
			int end = text.indexOf("*/", position + 2);
			// An unclosed comment takes the rest of the text.
			position = end < 0 ? length : end + 2;
			value = text.substring(start, position);
			return Token.Comment;
		}
		if (c == '\'')
		{
			// An unclosed literal runs to the end of the text.
			skipQuoted('\'');
			value = text.substring(start, position);
			return Token.Text;
		}
		if (c == '"' || c == '`')
		{
			skipQuoted(c);
			value = text.substring(start, position);
			return Token.Word;
		}
		// ".5" is a number, while a lone "." is a symbol.
		if (isDigit(c) || (c == '.' && isDigit(next)))
		{
			skipNumber();
			value = text.substring(start, position);
			return Token.Number;
		}
		if (isWordChar(c))
		{
			while (position < length && isWordChar(text.charAt(position)))
				position++;
			value = text.substring(start, position);
			return Token.Word;
		}
		// Any other character, for example '(' or ';', is a one-character Symbol.
		position += isTwoCharSymbol(c, next) ? 2 : 1;
		value = text.substring(start, position);
		return Token.Symbol;
	}

	/**
	 * The SQL text laid out independently of its original spacing: blanks between tokens become one
	 * space, indentation, trailing blanks and empty lines go, while literals, quoted names and
	 * comments stay as they are.
	 */
	public static String formatInsensitiveText(String sql)
	{
		if (sql == null)
			return null;
		StringBuilder out = new StringBuilder(sql.length());
		QueryTokenizer tokenizer = new QueryTokenizer(sql);
		Token previous = null;
		boolean lineBreak = false;
		for (Token token = tokenizer.nextToken(); token != Token.Eof; token = tokenizer.nextToken())
		{
			if (token == Token.Line)
			{
				// Written only before the next token, so no line break ends the text.
				lineBreak = previous != null;
				continue;
			}
			if (lineBreak)
				out.append('\n');
			else if (tokenizer.spaced && previous != null)
				out.append(' ');
			lineBreak = false;
			out.append(tokenizer.value);
			previous = token;
		}
		return out.toString();
	}

	private void skipQuoted(char quote)
	{
		int length = text.length();
		position++;
		while (position < length)
		{
			char c = text.charAt(position++);
			if (c == quote)
			{
				// A doubled quote stands for the quote character itself.
				if (position < length && text.charAt(position) == quote)
					position++;
				else
					return;
			}
		}
	}

	private void skipNumber()
	{
		int length = text.length();
		while (position < length && isDigit(text.charAt(position)))
			position++;
		if (position < length && text.charAt(position) == '.')
		{
			position++;
			while (position < length && isDigit(text.charAt(position)))
				position++;
		}
		// The exponent is taken only when digits follow the e, with an optional sign. "1e5" is one
		// number, while "1ex" gives Number "1" and then Word "ex".
		if (position < length && (text.charAt(position) == 'e' || text.charAt(position) == 'E'))
		{
			int p = position + 1;
			if (p < length && (text.charAt(p) == '+' || text.charAt(p) == '-'))
				p++;
			if (p < length && isDigit(text.charAt(p)))
			{
				position = p;
				while (position < length && isDigit(text.charAt(position)))
					position++;
			}
		}
	}

	private static boolean isDigit(char c)
	{
		// Only ASCII digits start a number. Other Unicode digits fall to isWordChar and make
		// words.
		return c >= '0' && c <= '9';
	}

	private static boolean isWordChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$';
	}

	private static boolean isTwoCharSymbol(char c, char next)
	{
		switch (c)
		{
			case '<':
				// Covers <= and <>.
				return next == '=' || next == '>';
			case '>':
			case '!':
				return next == '=';
			case '|':
				return next == '|';
			case ':':
				// Covers :: and :=.
				return next == ':' || next == '=';
			default:
				return false;
		}
	}
}
