/*
 * Converts between a day count held in a double and Java time types, Unix milliseconds, SQL
 * timestamps and text. Every conversion passes through fromLocal and toLocal, which count whole
 * milliseconds from BASE in local time, so anything finer than a millisecond is lost. The
 * Unix-time and Calendar conversions go through the system default zone, so their results change
 * with that setting.
 */
package inform.adt;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date and time as a double in local time: whole days since 30.12.1899, the fraction being the
 * part of the day. This is the form dates take in tagged streams and in the metabase.
 */
public class DateTime {
	/**
	 * Day 0 is this midnight; for example, value 1.5 is 31.12.1899 12:00.
	 */
	private static final LocalDateTime BASE = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final double MS_PER_DAY = 86400000.0;

	private static final DateTimeFormatter STRING_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter LOG_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter TEXT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final double value;

	public DateTime(double value) {
		this.value = value;
	}

	public double value() {
		return value;
	}

	private static double fromLocal(LocalDateTime time) {
		// Counts whole milliseconds between two local times with no zone involved: 12 hours past
		// BASE gives 43200000 / 86400000 = 0.5.
		return BASE.until(time, ChronoUnit.MILLIS) / MS_PER_DAY;
	}

	private static LocalDateTime toLocal(double value) {
		// Rounding to the nearest millisecond takes up the double's error, so 0.5 maps back to
		// exactly 12:00 rather than to a millisecond earlier.
		return BASE.plus(Math.round(value * MS_PER_DAY), ChronoUnit.MILLIS);
	}

	public static double fromUnixTime(long millis) {
		// Places the instant in the default zone first, so the day count follows local wall-clock
		// time.
		return fromLocal(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
	}

	public static long toUnixTime(double value) {
		return toLocal(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static double currentDateTime() {
		return fromUnixTime(System.currentTimeMillis());
	}

	public static double currentDate() {
		// Dropping the fraction leaves today's midnight.
		return Math.floor(currentDateTime());
	}

	/**
	 * month is 1-based.
	 */
	public static double createDateTime(int year, int month, int day, int hour, int minute, int second, int mseconds) {
		// Milliseconds become nanoseconds here; LocalDateTime.of throws for a value above 999 or
		// for any field outside its calendar range.
		return fromLocal(LocalDateTime.of(year, month, day, hour, minute, second, mseconds * 1000000));
	}

	public static void toTimeInfo(double value, TimeInfo info) {
		LocalDateTime t = toLocal(value);
		info.year = t.getYear();
		info.month = t.getMonthValue();
		info.day = t.getDayOfMonth();
		info.hour = t.getHour();
		info.minute = t.getMinute();
		info.second = t.getSecond();
		// Because toLocal rounds to milliseconds, this division is exact.
		info.mseconds = t.getNano() / 1000000;
	}

	public static Calendar toCalendar(double value) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(toUnixTime(value));
		return calendar;
	}

	public static Timestamp toSqlTime(double value) {
		return Timestamp.valueOf(toLocal(value));
	}

	public static String toString(double value) {
		return toLocal(value).format(STRING_FORMAT);
	}

	public static String toLogString(double value) {
		return toLocal(value).format(LOG_FORMAT);
	}

	public static String unixTimeToReadableString(long millis) {
		return toLogString(fromUnixTime(millis));
	}

	public static String toText(double value) {
		return toLocal(value).format(TEXT_FORMAT);
	}

	/**
	 * A whole day number, written as a date alone.
	 */
	public static String toText(long days) {
		// The long widens to a double with no fraction, so the formatted time would be midnight,
		// and only the date is shown.
		return toLocal(days).format(DATE_FORMAT);
	}
}
