package inform.agent.scripts;

import inform.adt.Strings;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * String helpers for scripts. Values that are not strings are taken as text (ValueCaster).
 */
public class StringsLibrary extends SmartScriptableObject
{
	/**
	 * The parent scope lets scripts reach the global objects from this library.
	 */
	public StringsLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Strings";
	}

	private static String text(Object value)
	{
		String s = ValueCaster.toString(value);
		// A null from ValueCaster counts as the empty string, so repeat and the pads never work on
		// null.
		return s == null ? "" : s;
	}

	/**
	 * The pad character, a space when none is given.
	 */
	private static char padChar(Object pad)
	{
		// A pad that is not a string, or is empty, becomes a space. Of a longer string only the
		// first character is used.
		String s = pad instanceof String ? (String)pad : "";
		return s.isEmpty() ? ' ' : s.charAt(0);
	}

	/**
	 * True for null, undefined and the empty string.
	 */
	@FunctionTag
	public boolean isVoid(Object value)
	{
		return Strings.isVoid(ValueCaster.toString(value));
	}

	@FunctionTag
	public String repeat(Object value, int count)
	{
		String s = text(value);
		StringBuilder result = new StringBuilder();
		// A count of zero or below gives the empty string.
		for (int i = 0; i < count; i++)
			result.append(s);
		return result.toString();
	}

	/**
	 * The text brought to length by pad characters on the left; longer text stays as it is.
	 */
	@FunctionTag
	public String padLeft(Object value, int length, Object pad)
	{
		String s = text(value);
		return Strings.dup(padChar(pad), length-s.length())+s;
	}

	/**
	 * The text brought to length by pad characters on the right; longer text stays as it is.
	 */
	@FunctionTag
	public String padRight(Object value, int length, Object pad)
	{
		String s = text(value);
		return s+Strings.dup(padChar(pad), length-s.length());
	}
}
