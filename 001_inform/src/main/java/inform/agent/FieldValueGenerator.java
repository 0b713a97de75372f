package inform.agent;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.schema.DbScheme;
import inform.agent.scripts.SSContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Produces the values of auto-value fields of one table before a record is saved. A generator
 * with a name takes the next value of the database sequence of that name in the table's
 * database; one without a name gets a new server id (Core.generateId). Generator kind 0 (none)
 * produces nothing.
 */
public class FieldValueGenerator implements Iterable<FieldValueGenerator.Generator>
{
	/**
	 * One field to fill. After generate and interpretResult exactly one of the results is set:
	 * stringResult for text, bigResult for a number a double cannot hold exactly, result
	 * otherwise; all stay null when the generator produced nothing.
	 */
	public static class Generator
	{
		public int fieldId;
		/**
		 * FieldDescriptor.AutoValueGenerator.toInt() of the field.
		 */
		public int generator;
		/**
		 * Name of the sequence, or empty.
		 */
		public String name;

		/**
		 * The raw value generate produced, before interpretResult.
		 */
		public Object value;

		public String stringResult;
		public BigDecimal bigResult;
		public Double result;
	}

	/**
	 * Sequence names: plain or quoted identifiers, optionally with a schema.
	 */
	private static final Pattern SEQUENCE_NAME = Pattern.compile("[\\p{L}_$#\"][\\p{L}\\p{N}_$#\".]*");
	/**
	 * Whole numbers beyond this are no longer exact as doubles.
	 */
	private static final BigDecimal MAX_EXACT = BigDecimal.valueOf(1L << 53);

	private final double tableId;
	private final double recordId;
	private final ArrayList<Generator> generators = new ArrayList<Generator>();

	/**
	 * recordId is the record the values are for, -1 for a new one.
	 */
	public FieldValueGenerator(double tableId, double recordId)
	{
		this.tableId = tableId;
		this.recordId = recordId;
	}

	public void add(Generator generator)
	{
		generators.add(generator);
	}

	public Iterator<Generator> iterator()
	{
		return generators.iterator();
	}

	public double getTableId()
	{
		return tableId;
	}

	public double getRecordId()
	{
		return recordId;
	}

	/**
	 * Fills the raw value of every generator; sequences are read through a connection of the host
	 * to the table's database.
	 */
	public void generate(SSContext ssContext, ServerSideHost host) throws Exception
	{
		ConnectionManager connectionManager = null;
		try
		{
			for(Generator g : generators)
			{
				// Called for each field, so a cancelled request stops between values by
				// CancelRequestException.
				host.idle();
				// Cleared first, so a generator run again keeps nothing from a previous run.
				g.value = null;
				if(g.generator == 0)
					continue;
				if(Strings.isVoid(g.name))
				{
					g.value = Core.generateId();
					continue;
				}
				if(connectionManager == null)
					connectionManager = ConnectionManager.capture(-1, host, "FieldValueGenerator");
				DatabaseConnection connection = connectionManager.getConnection(TableDescriptor.get(tableId).getDbId(), "FieldValueGenerator");
				// The name is trimmed before it is checked against SEQUENCE_NAME.
				g.value = nextSequenceValue(ssContext, connection, g.name.trim());
			}
		}finally
		{
			if(connectionManager != null)
				connectionManager.release();
		}
	}

	/**
	 * Turns each raw value into stringResult, bigResult or result.
	 */
	public void interpretResult()
	{
		for(Generator g : generators)
		{
			// All three are cleared, so at most one is set after this run.
			g.stringResult = null;
			g.bigResult = null;
			g.result = null;
			Object value = g.value;
			if(value == null)
				continue;
			if(value instanceof BigDecimal)
			{
				BigDecimal number = (BigDecimal)value;
				// 42.00 strips to scale 0 and becomes result 42.0; 1.5, or 2^53+1, is kept as
				// bigResult.
				if(number.abs().compareTo(MAX_EXACT) <= 0 && number.stripTrailingZeros().scale() <= 0)
					g.result = number.doubleValue();
				else
					g.bigResult = number;
			}else if(value instanceof Number)
				g.result = ((Number)value).doubleValue();
			else
				g.stringResult = value.toString();
		}
	}

	/**
	 * The sequence name as an identifier of the database: each part of a qualified name quoted as
	 * the vendor code quotes names.
	 */
	private static String identifier(DatabaseConnection connection, String name)
	{
		DbScheme scheme = connection.openScheme();
		StringBuilder identifier = new StringBuilder();
		for(String part : name.split("\\."))
			identifier.append(identifier.length() == 0 ? "" : ".").append(scheme.enquoteIfNeed(part));
		return identifier.toString();
	}

	private static Object nextSequenceValue(SSContext ssContext, DatabaseConnection connection, String name) throws Exception
	{
		if(!SEQUENCE_NAME.matcher(name).matches())
			throw new InformException("Недопустимое имя последовательности \"" + name + '"');
		// Each kind in the form its database takes: PostgreSQL and H2 take the name as a value, the
		// others name the sequence in the SQL text (checked above), quoted as their names are.
		String sql;
		boolean byValue = false;
		switch(connection.getDescriptor().getDatabaseType())
		{
		case ORACLE:
			sql = "select " + identifier(connection, name) + ".nextval from dual";
			break;
		case MYSQL:
			sql = "select nextval(" + identifier(connection, name) + ")";
			break;
		case MSSQL:
			sql = "select next value for " + identifier(connection, name);
			break;
		default:
			// Every other type (PostgreSQL, H2 and any further one) gets the name as a bound
			// value.
			sql = "select nextval(?)";
			byValue = true;
		}
		PreparedStatement statement = connection.prepareStatement("FieldValueGenerator", sql);
		try
		{
			if(byValue)
				statement.setString(1, name);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try
			{
				if(!resultSet.next())
					throw new InformException("Последовательность \"" + name + "\" не вернула значение");
				// Read as text, so a large value keeps all its digits. SQL NULL gives no value,
				// and text that is not a number is returned as it is.
				String text = resultSet.getString(1);
				if(text == null)
					return null;
				try
				{
					return new BigDecimal(text.trim());
				}catch(NumberFormatException ex)
				{
					return text;
				}
			}finally
			{
				resultSet.close();
			}
		}finally
		{
			statement.close();
		}
	}
}
