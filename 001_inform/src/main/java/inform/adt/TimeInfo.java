package inform.adt;

/**
 * A date and time split into its calendar parts; month is 1-based.
 */
public class TimeInfo {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	/**
	 * Milliseconds within the second, 0 to 999.
	 */
	public int mseconds;
}
