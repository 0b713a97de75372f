package inform.agent.db.types;

/**
 * A period of time given by its start and end, both as DateTime values (days since 30.12.1899).
 * A date-time parameter holds one when its value is a range rather than a single moment.
 */
public class DateTimeInterval
{
	/**
	 * Neither setter checks that the start comes before the end. Both values are plain DateTime
	 * numbers.
	 */
	private double startDate;
	private double endDate;

	public double getStartDate()
	{
		return startDate;
	}

	public void setStartDate(double startDate)
	{
		this.startDate = startDate;
	}

	public double getEndDate()
	{
		return endDate;
	}

	public void setEndDate(double endDate)
	{
		this.endDate = endDate;
	}
}
