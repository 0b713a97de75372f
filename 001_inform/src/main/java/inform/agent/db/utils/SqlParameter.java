package inform.agent.db.utils;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * One typed SQL value: a parameter to bind or a column value read back. Setters return the
 * parameter, so it can be built in one expression. A parameter made with no value is a NULL of its
 * type. The id is free for the caller, e.g. the id of the field the value belongs to.
 */
public class SqlParameter
{
	private SqlDataType type;
	/**
	 * This starts true, so a new parameter is NULL until a setter gives it a value.
	 */
	private boolean isNull = true;
	/**
	 * INTEGER, DOUBLE and DATE_TIME values all share this field, and the type tells which one it
	 * holds.
	 */
	private double number;
	private boolean bool;
	private String string;
	private byte[] blob;
	private long timestamp;
	private int id;

	public SqlParameter()
	{
		this(SqlDataType.UNSUPPORTED);
	}

	/**
	 * A NULL of the given type.
	 */
	public SqlParameter(SqlDataType type)
	{
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	public SqlParameter setId(int id)
	{
		this.id = id;
		return this;
	}

	public boolean isNull()
	{
		return isNull;
	}

	/**
	 * Makes the value NULL, keeping its type.
	 */
	public SqlParameter setNull()
	{
		isNull = true;
		// Text and bytes are dropped. The number, boolean and timestamp stay, but isNull hides
		// them.
		string = null;
		blob = null;
		return this;
	}

	public SqlParameter setNull(SqlDataType type)
	{
		this.type = type;
		return setNull();
	}

	public SqlParameter setBoolean(boolean value)
	{
		type = SqlDataType.BOOLEAN;
		isNull = false;
		bool = value;
		return this;
	}

	public SqlParameter setInteger(int value)
	{
		type = SqlDataType.INTEGER;
		isNull = false;
		// Stored as a double. Every int fits exactly, so the cast in applyTo gets the same int
		// back.
		number = value;
		return this;
	}

	public SqlParameter setDouble(double value)
	{
		type = SqlDataType.DOUBLE;
		isNull = false;
		number = value;
		return this;
	}

	/**
	 * A date as a DateTime value.
	 */
	public SqlParameter setDateTime(double value)
	{
		type = SqlDataType.DATE_TIME;
		isNull = false;
		number = value;
		return this;
	}

	/**
	 * A moment as milliseconds since the epoch, bound as an SQL timestamp.
	 */
	public SqlParameter setTimestamp(long millis)
	{
		type = SqlDataType.TIMESTAMP;
		isNull = false;
		timestamp = millis;
		return this;
	}

	/**
	 * A null string gives a NULL of type STRING.
	 */
	public SqlParameter setString(String value)
	{
		type = SqlDataType.STRING;
		isNull = value == null;
		string = value;
		return this;
	}

	/**
	 * A null array gives a NULL of type BLOB.
	 */
	public SqlParameter setBlob(byte[] value)
	{
		type = SqlDataType.BLOB;
		isNull = value == null;
		blob = value;
		return this;
	}

	/**
	 * The value as a number: NULL gives 0, a boolean 1 or 0, a timestamp its DateTime value, a
	 * string is parsed.
	 */
	public double getDouble()
	{
		if (isNull)
			return 0;
		switch (type)
		{
			case BOOLEAN:
				return bool ? 1 : 0;
			case TIMESTAMP:
				// Milliseconds since the epoch become days since 30.12.1899.
				return DateTime.fromUnixTime(timestamp);
			case STRING:
			case UNICODE:
				return ValueCaster.toDouble(string);
			case BLOB:
			case GEOMETRY:
				throw new InformException("Значение типа " + type.getCaption() + " не может быть преобразовано в число");
			default:
				// Only INTEGER, DOUBLE and DATE_TIME get here, since no setter gives UNSUPPORTED a
				// value.
				return number;
		}
	}

	public int getInteger()
	{
		// The cast cuts toward zero and clamps past the int range. For example, 2.7 gives 2 and
		// "-3,9" gives -3.
		return (int)getDouble();
	}

	/**
	 * NULL reads as false; numbers are true when not 0.
	 */
	public boolean getAsBoolean()
	{
		if (isNull)
			return false;
		switch (type)
		{
			case BOOLEAN:
				return bool;
			case STRING:
			case UNICODE:
				return ValueCaster.toBoolean(string);
			default:
				return getDouble() != 0;
		}
	}

	/**
	 * The value as text; NULL gives null.
	 */
	public String getString()
	{
		if (isNull)
			return null;
		switch (type)
		{
			case STRING:
			case UNICODE:
				return string;
			case BOOLEAN:
				return Boolean.toString(bool);
			case DATE_TIME:
				return DateTime.toString(number);
			case TIMESTAMP:
				return DateTime.toString(DateTime.fromUnixTime(timestamp));
			case BLOB:
			case GEOMETRY:
				return ValueCaster.toString(blob);
			default:
				// Whole numbers go through ValueCaster.toString, so the integer 5 gives "5" with
				// no fraction.
				return ValueCaster.toString(Double.valueOf(number));
		}
	}

	/**
	 * The bytes of a BLOB value; null for NULL or a value of another type.
	 */
	public byte[] getBlob()
	{
		// Only setBlob fills this field, and setNull clears it, so other types give null here.
		return isNull ? null : blob;
	}

	/**
	 * True when there are no bytes: NULL, an empty blob or a value of another type.
	 */
	public boolean isBlobEmpty()
	{
		return isNull || blob == null || blob.length == 0;
	}

	/**
	 * Binds the value to the statement parameter at index (1-based).
	 */
	public void applyTo(int index, PreparedStatement statement) throws SQLException
	{
		if (isNull)
		{
			// The type goes with the NULL so that the statement can choose the SQL type to bind.
			statement.setNull(index, type);
			return;
		}
		switch (type)
		{
			case BOOLEAN:
				statement.setBoolean(index, bool);
				break;
			case INTEGER:
				statement.setInt(index, (int)number);
				break;
			case DOUBLE:
				statement.setDouble(index, number);
				break;
			case DATE_TIME:
				statement.setDateTime(index, number);
				break;
			case TIMESTAMP:
				statement.setTimestamp(index, new Timestamp(timestamp));
				break;
			case STRING:
			case UNICODE:
				statement.setString(index, string);
				break;
			case BLOB:
				statement.setBlob(index, blob);
				break;
			default:
				throw new InformException("Неподдерживаемый тип параметра SQL: " + type);
		}
	}
}
