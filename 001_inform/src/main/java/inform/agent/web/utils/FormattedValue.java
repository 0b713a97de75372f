package inform.agent.web.utils;

import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;

/**
 * The value of a report cell with its data type and format. A cell with a summary function
 * gathers the values set into it (the records of a grouped row) instead of replacing them.
 */
public class FormattedValue
{
	// Summary functions of a report cell
	private static final int SUMMARY_NONE  = 0;
	private static final int SUMMARY_SUM   = 1;
	private static final int SUMMARY_AVG   = 2;
	private static final int SUMMARY_MIN   = 3;
	private static final int SUMMARY_MAX   = 4;
	private static final int SUMMARY_COUNT = 5;

	public FormattedValue(DataType dataType, Object value, Format format, int summaryFunction)
	{
		this.dataType = dataType;
		this.format = format;
		this.summaryFunction = summaryFunction < SUMMARY_NONE || summaryFunction > SUMMARY_COUNT ? SUMMARY_NONE : summaryFunction;
		setValue(value);
	}

	/**
	 * Changes the type and the format; the value stays.
	 */
	public void update(DataType dataType, Format format)
	{
		this.dataType = dataType;
		this.format = format;
	}

	/**
	 * Replaces the value, or with a summary function adds it to the gathered ones (null values
	 * are not counted).
	 */
	public void setValue(Object value)
	{
		if (summaryFunction == SUMMARY_NONE)
		{
			this.value = value;
			return;
		}
		if (value == null)
			return;
		count++;
		if (summaryFunction == SUMMARY_COUNT)
			return;
		double v = ValueCaster.toDouble(value);
		if (count == 1)
			total = v;
		else if (summaryFunction == SUMMARY_MIN)
			total = Math.min(total, v);
		else if (summaryFunction == SUMMARY_MAX)
			total = Math.max(total, v);
		else
			total += v;
	}

	/**
	 * The value, or the result of the summary function over the gathered values (null when none
	 * was gathered, except for the count).
	 */
	public Object getValue()
	{
		switch (summaryFunction)
		{
			case SUMMARY_NONE:
				return value;
			case SUMMARY_COUNT:
				return Integer.valueOf(count);
			case SUMMARY_AVG:
				return count == 0 ? null : Double.valueOf(total / count);
			default:
				if (count == 0)
					return null;
				return dataType == DataType.INTEGER ? (Object) Integer.valueOf((int) total) : (Object) Double.valueOf(total);
		}
	}

	/**
	 * Fixes the result of the summary function as the value; later values replace it.
	 */
	public void fixateValue()
	{
		if (summaryFunction != SUMMARY_NONE)
		{
			value = getValue();
			summaryFunction = SUMMARY_NONE;
		}
	}

	public DataType getType()
	{
		return dataType;
	}

	public Format getFormat()
	{
		return format;
	}

	/**
	 * No value, or an empty text.
	 */
	public boolean isEmpty()
	{
		Object v = getValue();
		return v == null || (v instanceof CharSequence && ((CharSequence) v).length() == 0);
	}

	public boolean isZero()
	{
		Object v = getValue();
		return v instanceof Number && ((Number) v).doubleValue() == 0;
	}

	/**
	 * The value as text by the format (the default format of the type when the cell has none).
	 */
	public String asText()
	{
		Format f = format != null ? format : FormatManager.createFormat(0, dataType, null);
		return f.format(getValue());
	}

	private DataType dataType;
	private Format format;
	private int summaryFunction;
	private Object value = null;
	// gathered by a summary function: the number of values and their sum, minimum or maximum
	private int count = 0;
	private double total = 0;
}
