package inform.agent.scripts.format;

import inform.adt.DateTime;
import inform.agent.db.types.DataType;
import inform.agent.db.types.DateTimeInterval;
import inform.agent.db.types.ValueCaster;
import inform.agent.web.utils.HorizontalAlign;
import inform.common.SmartScriptableObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Value format of a grid column, report cell or label (see FormatManager.createFormat): turns a
 * value of its data type into text and gives the default alignment of that text. Numbers are
 * written with '.' before the fraction and, with separated thousands, a space between groups
 * ("1 234 567.5"), which is what the XLSX generator parses back.
 */
public class Format extends SmartScriptableObject
{
	/**
	 * Horizontal alignment of a formatted value; the lower-case name is the CSS text-align.
	 */
	public enum Alignment
	{
		LEFT(HorizontalAlign.LEFT),
		CENTER(HorizontalAlign.CENTER),
		RIGHT(HorizontalAlign.RIGHT);

		private final HorizontalAlign textAlign;

		Alignment(HorizontalAlign textAlign)
		{
			this.textAlign = textAlign;
		}

		public HorizontalAlign toTextAlign()
		{
			return textAlign;
		}
	}

	private final int id;
	private final DataType dataType;
	/** Digits after the point, -1 - as the value has them. */
	private final int scale;
	private final boolean separateThousands;
	private final boolean keepTailZero;

	Format(int id, DataType dataType, int scale, boolean separateThousands, boolean keepTailZero)
	{
		this.id = id;
		this.dataType = dataType;
		this.scale = scale;
		this.separateThousands = separateThousands;
		this.keepTailZero = keepTailZero;
	}

	@Override
	public String getClassName()
	{
		return "Format";
	}

	/**
	 * Id of the format, 0 for the default format of the data type.
	 */
	@PropertyTag
	public int getId()
	{
		return id;
	}

	/**
	 * Type of the values the format is made for.
	 */
	public DataType getDataType()
	{
		return dataType;
	}

	/**
	 * Numbers are aligned right, booleans centered, everything else left.
	 */
	public Alignment getAlignment()
	{
		switch (dataType)
		{
			case INTEGER:
			case FLOAT:
			case BIG_NUMBER:
			case INTERVAL:
				return Alignment.RIGHT;
			case BOOLEAN:
				return Alignment.CENTER;
			default:
				return Alignment.LEFT;
		}
	}

	/**
	 * The value as text; null gives an empty text, and a text that is not a number under a number
	 * format is left as it is.
	 */
	@FunctionTag
	public String format(Object value)
	{
		if (value == null)
			return "";
		// Elements are formatted by the same rules, including nested arrays, and joined with ", ".
		// An empty array gives "".
		if (value instanceof Object[])
		{
			StringBuilder out = new StringBuilder();
			for (Object v : (Object[])value)
			{
				if (out.length() != 0)
					out.append(", ");
				out.append(format(v));
			}
			return out.toString();
		}
		switch (dataType)
		{
			case INTEGER:
			case FLOAT:
			case BIG_NUMBER:
				return formatNumber(value);
			case DATE_TIME:
				return formatDate(value);
			default:
				String text = ValueCaster.toString(value);
				return text == null ? "" : text;
		}
	}

	private String formatNumber(Object value)
	{
		BigDecimal number;
		try
		{
			// Spaces are removed and ',' is read as the point, so "1 234,5" reads as 1234.5. Text
			// holding both ',' and '.' fails to parse and is returned unchanged.
			number = value instanceof CharSequence
				? new BigDecimal(value.toString().trim().replace(" ", "").replace(',', '.'))
				: BigDecimal.valueOf(ValueCaster.toDouble(value));
		}
		catch (RuntimeException e)
		{
			return ValueCaster.toString(value);
		}
		// INTEGER ignores scale and rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
		if (dataType == DataType.INTEGER)
			number = number.setScale(0, RoundingMode.HALF_UP);
		else if (scale >= 0)
		{
			number = number.setScale(scale, RoundingMode.HALF_UP);
			if (!keepTailZero)
				number = number.stripTrailingZeros();
		}
		else
			number = number.stripTrailingZeros();
		// toPlainString is needed because stripping can leave a negative scale, which toString
		// would print as "1E+2".
		String text = number.toPlainString();
		return separateThousands ? groupThousands(text) : text;
	}

	private static String groupThousands(String text)
	{
		// Grouping example: "-1234567.5" has start 1 and end 8. A space goes before each digit
		// with a multiple of 3 digits left, giving "-1 234 567.5".
		int start = text.startsWith("-") ? 1 : 0;
		int end = text.indexOf('.');
		if (end < 0)
			end = text.length();
		StringBuilder out = new StringBuilder(text.length() + 8);
		out.append(text, 0, start);
		for (int i = start; i < end; i++)
		{
			if (i > start && (end - i) % 3 == 0)
				out.append(' ');
			out.append(text.charAt(i));
		}
		return out.append(text, end, text.length()).toString();
	}

	/**
	 * A date without a time part is written as the date alone (dd.MM.yyyy), otherwise with the
	 * time (dd.MM.yyyy HH:mm:ss).
	 */
	private static String formatDate(Object value)
	{
		if (value instanceof DateTimeInterval)
		{
			DateTimeInterval interval = (DateTimeInterval)value;
			return formatDate(interval.getStartDate()) + " - " + formatDate(interval.getEndDate());
		}
		double date;
		try
		{
			date = ValueCaster.toDouble(value);
		}
		catch (RuntimeException e)
		{
			return ValueCaster.toString(value);
		}
		// A whole value has no time part, so only the date is written.
		if (date == Math.floor(date))
			return DateTime.toText((long)date);
		return DateTime.toText(date);
	}
}
