package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeDateHelper;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Dates for scripts: text by a pattern (SimpleDateFormat, by default dd.MM.yyyy HH:mm:ss),
 * calendar arithmetic and the conversion to and from the DateTime numbers of tagged streams
 * (days since 30.12.1899).
 */
public class DateLibrary extends SmartScriptableObject
{
	private static final String DEFAULT_PATTERN = "dd.MM.yyyy HH:mm:ss";

	public DateLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Dates";
	}

	/**
	 * Milliseconds since 1970 of a script Date, or of a number taken as such milliseconds.
	 */
	private static long millis(Object date)
	{
		// Only script Dates and numbers are accepted; anything else throws.
		if (date instanceof ScriptableObject && NativeDateHelper.NATIVE_DATE_CLASS.isInstance(date))
			return NativeDateHelper.toUnixTime((ScriptableObject)date);
		if (date instanceof Number)
			return ((Number)date).longValue();
		throw new InformException("Ожидается дата, передано: "+Context.toString(date));
	}

	private Object newDate(long millis)
	{
		return Context.getCurrentContext().newObject(getParentScope(), "Date", new Object[] {Double.valueOf(millis)});
	}

	private static String pattern(Object pattern)
	{
		// Any non-string pattern, such as undefined or null, gives the default.
		return pattern instanceof String ? (String)pattern : DEFAULT_PATTERN;
	}

	@FunctionTag
	public String format(Object date, Object pattern)
	{
		// A new formatter on each call, as SimpleDateFormat is not thread-safe. Text is in the
		// JVM's default time zone.
		return new SimpleDateFormat(pattern(pattern)).format(new Date(millis(date)));
	}

	@FunctionTag
	public Object parse(String text, Object pattern)
	{
		try
		{
			// SimpleDateFormat is lenient by default, so day 32 rolls into the next month. Text
			// after the date is ignored.
			return newDate(new SimpleDateFormat(pattern(pattern)).parse(text).getTime());
		}
		catch (ParseException e)
		{
			throw new InformException("Строка \""+text+"\" не является датой по шаблону \""+pattern(pattern)+'"');
		}
	}

	/**
	 * The date as a DateTime number.
	 */
	@FunctionTag
	public double toDateTime(Object date)
	{
		return DateTime.fromUnixTime(millis(date));
	}

	/**
	 * The date of a DateTime number.
	 */
	@FunctionTag
	public Object fromDateTime(double value)
	{
		return newDate(DateTime.toUnixTime(value));
	}

	private Object add(Object date, int field, int amount)
	{
		// The calendar is in the JVM's default zone. Across a daylight-saving change addDays keeps
		// the clock time instead of adding 24 hours.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis(date));
		c.add(field, amount);
		return newDate(c.getTimeInMillis());
	}

	@FunctionTag
	public Object addDays(Object date, int days)
	{
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * The day of month is kept, or becomes the last day of a shorter month (31.01 + 1 = 28.02).
	 */
	@FunctionTag
	public Object addMonths(Object date, int months)
	{
		return add(date, Calendar.MONTH, months);
	}

	@FunctionTag
	public Object addYears(Object date, int years)
	{
		return add(date, Calendar.YEAR, years);
	}

	/**
	 * The date at 00:00.
	 */
	@FunctionTag
	public Object trunc(Object date)
	{
		// Midnight in the JVM's default zone, not in UTC.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis(date));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return newDate(c.getTimeInMillis());
	}
}
