package inform.agent.db.utils;

import inform.agent.db.connect.PreparedStatement;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Parameters in the order of their placeholders in the SQL text.
 */
public class SqlParameterList
{
	private final ArrayList<SqlParameter> items = new ArrayList<SqlParameter>();

	public void add(SqlParameter parameter)
	{
		items.add(parameter);
	}

	/**
	 * Binds the parameters to the statement, the first one at index 1.
	 */
	public void applyTo(PreparedStatement statement) throws SQLException
	{
		// Parameters must be added in the order of their placeholders, because the index follows
		// the order of add.
		int index = 1;
		for (SqlParameter p : items)
			p.applyTo(index++, statement);
	}
}
